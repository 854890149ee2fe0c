/*
 * Reuses the shared app GCMIntentService unchanged under this package.
 */
package com.jalvivio.client.android.app.share2ovens;

public class GCMIntentService extends com.jalvivio.client.android.app.GCMIntentService
{}
