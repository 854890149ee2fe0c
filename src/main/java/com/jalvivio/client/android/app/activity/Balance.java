/*
 * Shows the account's balances as an expandable list: each group row holds a balance name and
 * amount, and its child rows describe upcoming expirations. onCreate uses the AccountInformation
 * passed in the intent, or fetches it through the API when none was passed. groupData and
 * childData are built together by addBalance and are handed to the adapter by reference. For that
 * reason, fillData clears and refills them in place, and doBalance then calls notifyDataSetChanged
 * to redraw the list.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Expiration;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Balance extends ExpandableListActivity {
	/**
	 * Parallel lists: entry i of childData holds the child rows for group i. The adapter keeps
	 * these same list objects, so they are only cleared and refilled, never reassigned.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
    private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	private JalvivioAPI pxAPI;

    /**
     * Map keys that the adapter binds to the points_name, points_balance and expiration views.
     */
    private static final String NAME = "NAME";
    private static final String BALANCE = "BALANCE";
    private static final String EXPIRATION = "EXPIRATION";
    
    private SimpleExpandableListAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.balance);
        
        AccountInformation acctInfo = AppUtil.getAccountInformationFromIntent(this);
        pxAPI = AppUtil.getJalvivioAPIFromIntent(this);
        
        if (acctInfo != null) {
        	fillData(acctInfo);
        } else {
        	// On this path mAdapter is still null, so doBalance skips the notify; the adapter
        	// built just below reads the lists that are already filled. The view argument is not
        	// used by doBalance.
        	doBalance(getCurrentFocus());
        }

        mAdapter = new SimpleExpandableListAdapter(
            this,
            groupData,
            R.layout.points_item,
            new String[] { NAME, BALANCE },
            new int[] { R.id.points_name, R.id.points_balance },
            childData,
            R.layout.expiration_item,
            new String[] { EXPIRATION },
            new int[] { R.id.expiration }
            );
        setListAdapter(mAdapter);
    }
    
    /**
     * Group order is stored value, then charge, then each reward balance, then each point balance.
     * Null balances and null lists add nothing.
     */
    private void fillData(AccountInformation acctInfo) {
    	groupData.clear();
    	childData.clear();
    	
    	if (acctInfo != null) {
    		addBalance(acctInfo.getStoredValueBalance());
    		addBalance(acctInfo.getChargeBalance());
    		
    		List<com.jalvivio.client.android.api.Balance> rewards = acctInfo.getRewardBalances();
    		if (rewards != null) {
    			for (com.jalvivio.client.android.api.Balance balance : rewards) {
    				addBalance(balance);
    			}
    		}
    		
    		List<com.jalvivio.client.android.api.Balance> points = acctInfo.getPointBalances();
    		if (points != null) {
    			for (com.jalvivio.client.android.api.Balance balance : points) {
    				addBalance(balance);
    			}
    		}
    	}

    }
    
    /**
     * Adds one group and its child list together, which keeps the two lists aligned by index. A
     * balance with no expirations still adds an empty child list.
     */
    private void addBalance(com.jalvivio.client.android.api.Balance balance) {
   		if (balance != null) {
   			Map<String, String> curGroupMap = new HashMap<String, String>();
   			groupData.add(curGroupMap);
   			curGroupMap.put(NAME, balance.getName());
   			curGroupMap.put(BALANCE, balance.getBalance().toString());
   			
   			List<Expiration> expirations = balance.getExpirations();
   			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
   			if (expirations != null) {
   				for (Expiration expiration : expirations) {
   	   	    		Map<String, String> curChildMap = new HashMap<String, String>();
   	   				children.add(curChildMap);
   	   				BigDecimal amount = expiration.getAmount();
   	   				String expirationDate = expiration.getExpirationDate().toString();
   	   				// The suffix depends on the amount: for 5 the text reads "5 expire on <date>",
   	   				// while for 1 (or less) it reads "1 expires on <date>".
   	   				String suffix = "s";
   	   				if (amount.compareTo(BigDecimal.ONE) > 0) {
   	   					suffix = "";
   	   				}
   	   	    		curChildMap.put(EXPIRATION, amount.toString() + " expire" + suffix + " on " + expirationDate);
   	   			}
   	   		}
   			childData.add(children);
   	    }
    }
    
    public void doRefresh(View view) {
    	doBalance(view);
    }
    
    /**
     * On failure it shows a mapped error toast and leaves the list as it was.
     */
    public void doBalance(View view) {
    	AccountInformation acctInfo;
    	try {
    		acctInfo = pxAPI.getAccountInformation(this);
    	} catch (Exception e) {
    		Toast.makeText(this, AppUtil.mapError(this, e.getMessage()), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	fillData(acctInfo);
    	if (mAdapter != null) {
    		mAdapter.notifyDataSetChanged();
    	}
    }
    
    public void doLocations(View view) {
        AppUtil.startActivity(this, LocationsList.class, pxAPI);
    }
    
    public void doLocationsMap(View view) {
        AppUtil.startActivity(this, LocationsMap.class, pxAPI);
    }
    
}
