package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A perk of an account, such as a preference the guest chose.
 */
public class Perk implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
