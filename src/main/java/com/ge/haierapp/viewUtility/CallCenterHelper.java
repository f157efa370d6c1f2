/*
 * Picks the customer call center number string resource from the country code stored locally under
 * "user_country_information".
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;

public class CallCenterHelper {

	public static String getCustomerCallCenterNumber(Context context) {
		String country = DataManager.LoadDataFromLocal(context, "user_country_information");
		// US, an empty value or the literal text "null" all get the US number. CA also gets the US
		// number, and any other code gets the EU number.
		if(country.equalsIgnoreCase("US") || country.equalsIgnoreCase("") || country.equalsIgnoreCase("null")){
			return HaierAppApplication.getInstance().getString(R.string.customer_call_center_number_US);
		}else if(country.equalsIgnoreCase("CA"))
			return HaierAppApplication.getInstance().getString(R.string.customer_call_center_number_US);
		else return HaierAppApplication.getInstance().getString(R.string.customer_call_center_number_EU);
	}
}
