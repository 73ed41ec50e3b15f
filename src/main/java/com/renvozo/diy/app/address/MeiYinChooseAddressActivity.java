/*
 * Lets the user pick a place one level at a time and hands it back to the caller as the activity
 * result. A background thread loads the country list and keeps the country whose mId is 100000.
 * Back on the main thread, it shows an AddressListFragment for that country. The province, city
 * and district callbacks record each choice in the selected fields. Each then either swaps in the
 * next list fragment on the back stack or, when the chosen level has nothing below it, finishes
 * with an AddressPlace built from the fields gathered so far. Back presses pop one level, and
 * leaving from the first list returns RESULT_CANCELED.
 */
package com.renvozo.diy.app.address;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renvozo.diy.R;
import com.renvozo.diy.app.address.data.AddressDataLoader;
import com.renvozo.diy.app.address.fragment.AddressListFragment;
import com.renvozo.diy.app.address.fragment.AddressListFragment.AddressSelectListener;
import com.renvozo.diy.app.address.fragment.CityListFragment;
import com.renvozo.diy.app.address.fragment.CityListFragment.CitySelectListener;
import com.renvozo.diy.app.address.fragment.ProvinceListFragment;
import com.renvozo.diy.app.address.fragment.ProvinceListFragment.ProvinceSelectListener;
import com.renvozo.diy.app.address.model.AddressPlace;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;

import java.util.List;

public class MeiYinChooseAddressActivity extends MeiYinBaseActivity implements ProvinceSelectListener, CitySelectListener, AddressSelectListener {
    /**
     * Choices build up here as callbacks arrive, and each finish reads all of them together, so
     * they are filled in country, province, city order and a later level never resets an earlier
     * one.
     */
    private AddressPlace.Country selectedCountry = null;
    private AddressPlace.Province selectedProvince = null;
    private AddressPlace.City selectedCity = null;
    /**
     * Set by the loader thread and read only inside the runnable it posts back to the main thread.
     */
    private AddressPlace.Country chinaCountry = null;
    /**
     * Bound to the main looper so the loader thread can hand its result to UI code; onDestroy
     * drops whatever is still queued on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_choose_address_activity);
        setupToolbarTitle(R.id.meiyin_choose_address_tool_bar, getString(R.string.meiyin_choose_address_title));
        loadCountry();
    }

    private void loadCountry() {
        showProgress(true);
        // Loading runs off the main thread; the posted runnable hides the progress indicator
        // whether or not a country was found.
        new Thread(() -> {
            List<AddressPlace.Country> loadCountries = AddressDataLoader.loadCountries(MeiYinChooseAddressActivity.this);
            if (loadCountries != null && loadCountries.size() > 0) {
                for (AddressPlace.Country loadCountry : loadCountries) {
                    // Null entries are skipped and the loop stops at the first country with mId
                    // 100000; if none matches, chinaCountry stays null and no fragment is shown,
                    // only the progress indicator is hidden.
                    if (loadCountry != null && loadCountry.mId == 100000) {
                        chinaCountry = loadCountry;
                        break;
                    }
                }
            }

            mHandler.post(() -> {
                if (chinaCountry != null) {
                    selectedCountry = chinaCountry;
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.meiyin_choose_address_fragment_fl, AddressListFragment.newInstance(chinaCountry), AddressListFragment.TAG);
                    // commitAllowingStateLoss lets the commit go through even when the runnable
                    // runs after the activity state has been saved, where a plain commit would
                    // throw.
                    transaction.commitAllowingStateLoss();
                }
                showProgress(false);
            });
        }, "MeiYinChooseAddressActivity getAddress").start();
    }

    @Override public void onProvinceSelected(AddressPlace.Province province) {
        if (province != null) {
            selectedProvince = province;
            // A province with cities opens the next list; one with an empty list ends the flow
            // with only country and province set.
            if (province.cityArrayList.size() > 0) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.meiyin_choose_address_fragment_fl, ProvinceListFragment.newInstance(province), ProvinceListFragment.TAG);
                // Putting the step on the back stack is what lets onBackPressed pop back to the
                // previous list.
                transaction.addToBackStack(ProvinceListFragment.TAG);
                transaction.commit();
            } else {
                AddressPlace place = new AddressPlace(selectedCountry, selectedProvince, null, null);
                finishWithPlace(place);
            }
        }
    }

    @Override public void onCitySelected(AddressPlace.City city) {
        if (city != null) {
            selectedCity = city;
            // For example, a city with three districts opens the district list, while a null or
            // empty district list finishes at once with the district left null.
            if (city.mDistrictList != null && city.mDistrictList.size() > 0) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.meiyin_choose_address_fragment_fl, CityListFragment.newInstance(city), CityListFragment.TAG);
                transaction.addToBackStack(CityListFragment.TAG);
                transaction.commit();
            } else {
                AddressPlace place = new AddressPlace(selectedCountry, selectedProvince, selectedCity, null);
                finishWithPlace(place);
            }
        }
    }

    /**
     * Last level: a district always finishes the activity, and a null district is treated as a
     * cancel.
     */
    @Override public void onDistrictSelected(AddressPlace.District district) {
        if (district != null) {
            AddressPlace place = new AddressPlace(selectedCountry, selectedProvince, selectedCity, district);
            finishWithPlace(place);
        } else {
            finishWithPlace(null);
        }
    }

    private void finishWithPlace(AddressPlace place) {
        if (place != null) {
            Intent data = new Intent();
            Bundle extras = new Bundle();
            extras.putSerializable("EXTRA_ADDRESS_DATA", place);
            data.putExtras(extras);
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * When the country list is the resumed fragment, back means cancel; any deeper level is popped
     * instead. If no fragment carries that tag, the call on it throws and the catch cancels too.
     */
    @Override public void onBackPressed() {
        try {
            Fragment fragment = getFragmentManager().findFragmentByTag(AddressListFragment.TAG);
            if (fragment.isResumed()) {
                finishWithPlace(null);
            } else {
                getFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithPlace(null);
        }

    }

    @Override protected void onDestroy() {
        // Posted runnables carry no token, so null is needed to drop them
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        // Hides the progress indicator in case the activity is destroyed before the loader's
        // runnable has run.
        showProgress(false);
        super.onDestroy();
    }
}
