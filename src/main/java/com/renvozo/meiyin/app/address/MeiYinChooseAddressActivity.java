/*
 * Lets the user pick an address by drilling down through province, city and district lists, each
 * shown as a fragment in one container, and returns the choice to the caller. initData loads all
 * place data on a worker thread and opens the province list of the country whose id is 100000.
 * Each selection handler stores its level in a field, then either pushes the next level onto the
 * back stack or, when that level has no children, finishes with an AddressPlace built from the
 * stored fields. Back on the first province list cancels; elsewhere it pops one level.
 */
package com.renvozo.meiyin.app.address;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.address.fragment.ChooseAddressCityFragment;
import com.renvozo.meiyin.app.address.fragment.ChooseAddressCountryFragment;
import com.renvozo.meiyin.app.address.fragment.ChooseAddressDistrictFragment;
import com.renvozo.meiyin.app.address.fragment.ChooseAddressProvinceFragment;
import com.renvozo.meiyin.app.address.model.AddressPlace;
import com.renvozo.meiyin.app.address.utils.ChooseAddressUtils;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;

import java.util.List;

public class MeiYinChooseAddressActivity extends MeiYinBaseActivity implements ChooseAddressCityFragment.OnItemClick,
        ChooseAddressCountryFragment.OnItemClick,
        ChooseAddressDistrictFragment.OnItemClick,
        ChooseAddressProvinceFragment.OnItemClick {
    /**
     * Key under which a successful pick is returned as a Serializable AddressPlace in the result
     * intent.
     */
    public static final String EXTRA_ADDRESS_DATA = "EXTRA_ADDRESS_DATA";

    /**
     * Selections so far; each is set before the next level is shown and is only overwritten, never
     * cleared, so going back and choosing again replaces it.
     */
    private AddressPlace.Country mSelectedCountry = null;
    private AddressPlace.Province mSelectedProvince = null;
    private AddressPlace.City mSelectedCity = null;

    /**
     * Written on the loader thread and read in the runnable it posts to mHandler.
     */
    private AddressPlace.Country mCnCountry = null;
    /**
     * Main-looper handler that carries the loaded data back to the UI; onDestroy empties it so a
     * late post does not touch a destroyed activity.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 初始化数据一次性获取全部地址数据
     */
    private void initData() {
        setProgressBarVisible(true);
        new Thread(() -> {
            // If loading yields nothing or no country has id 100000, the posted runnable only
            // hides the progress bar and the container stays empty.
            List<AddressPlace.Country> places = ChooseAddressUtils.loadPlace(this);
            if (null != places && places.size() > 0) {
                for (AddressPlace.Country country : places) {
                    if (country != null && country.mId == 100000) {
                        mCnCountry = country;
                        break;
                    }
                }
            }
            mHandler.post(() -> {
                if (null != mCnCountry) {
                    mSelectedCountry = mCnCountry;
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.meiyin_choose_address_fragment_fl,
                            ChooseAddressProvinceFragment.newInstance(mCnCountry),
                            ChooseAddressProvinceFragment.TAG);
                    // Committed without addToBackStack, so this province list is the root that
                    // onBackPressed looks up by tag; allowing state loss lets the commit run even
                    // if the post arrives after the state was saved.
                    transaction.commitAllowingStateLoss();
                }
                setProgressBarVisible(false);
            });
        }, "MeiYinChooseAddressActivity getAddress").start();
    }

    /**
     * 选择后数据返回到外并结束当前页面
     */
    private void setAddressResult(AddressPlace place) {
        // A null place means cancel; both paths finish the activity.
        if (null != place) {
            Intent data = new Intent();
            Bundle extras = new Bundle();
            extras.putSerializable(EXTRA_ADDRESS_DATA, place);
            data.putExtras(extras);
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        MeiYinChooseAddressActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        try {
            FragmentManager manager = getFragmentManager();
            // Before initData has added this fragment the lookup is null, the call below throws
            // and the catch cancels the pick.
            Fragment firstFragment = manager.findFragmentByTag(ChooseAddressProvinceFragment.TAG);
            // A resumed root means the user is on the first level, so back cancels; otherwise
            // popBackStack returns to the previous list.
            if (firstFragment.isResumed()) {
                setAddressResult(null);
            } else {
                manager.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setAddressResult(null);
        }
    }

    /**
     * {@link ChooseAddressCityFragment}选中城市以后将页面定向到{@link ChooseAddressDistrictFragment}
     */
    @Override
    public void onCitySelected(AddressPlace.City city) {
        // A null city is ignored and the screen stays as it is.
        if (null != city) {
            mSelectedCity = city;
            // A city with no districts ends the pick here, with country, province and city set and
            // district null.
            if (null != city.mDistrictList && city.mDistrictList.size() > 0) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.meiyin_choose_address_fragment_fl,
                        ChooseAddressDistrictFragment.newInstance(city),
                        ChooseAddressDistrictFragment.TAG);
                transaction.addToBackStack(ChooseAddressDistrictFragment.TAG);
                transaction.commit();
            } else {
                setAddressResult(
                        new AddressPlace(mSelectedCountry,
                                mSelectedProvince,
                                mSelectedCity,
                                null));
            }
        }
    }

    /**
     * {@link ChooseAddressCountryFragment}选中国家以后将页面定向到{@link ChooseAddressProvinceFragment}
     */
    @Override
    public void onCountrySelected(AddressPlace.Country country) {
        if (null != country) {
            mSelectedCountry = country;
            // An empty province list finishes with only the country set.
            if (country.provinceArrayList.size() > 0) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.meiyin_choose_address_fragment_fl,
                        ChooseAddressProvinceFragment.newInstance(mSelectedCountry),
                        ChooseAddressProvinceFragment.TAG);
                transaction.addToBackStack(ChooseAddressProvinceFragment.TAG);
                transaction.commit();
            } else {
                setAddressResult(new AddressPlace(mSelectedCountry, null, null, null));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, since its transaction targets the container in
        // this layout.
        setContentView(R.layout.meiyin_choose_address_activity);

        initToolBar(R.id.meiyin_choose_address_tool_bar,
                getString(R.string.meiyin_choose_address_title));
        initData();
    }

    @Override
    protected void onDestroy() {
        if (null != mHandler) {
            // Drops a pending post from initData so no fragment is committed after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        setProgressBarVisible(false);
        super.onDestroy();
    }

    /**
     * {@link ChooseAddressDistrictFragment}选中区县以后结束当前Activity并返回数据
     */
    @Override
    public void onDistrictSelected(AddressPlace.District district) {
        // Here all four levels are filled in; a null district cancels instead.
        if (null != district) {
            setAddressResult(
                    new AddressPlace(mSelectedCountry,
                            mSelectedProvince,
                            mSelectedCity,
                            district));
        } else {
            setAddressResult(null);
        }
    }

    /**
     * {@link ChooseAddressProvinceFragment}选中省份以后将页面定向到{@link ChooseAddressCityFragment}
     */
    @Override
    public void onProvinceSelected(AddressPlace.Province province) {
        if (null != province) {
            mSelectedProvince = province;
            // A province without cities finishes with city and district null.
            if (mSelectedProvince.cityArrayList.size() > 0) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.meiyin_choose_address_fragment_fl,
                        ChooseAddressCityFragment.newInstance(mSelectedProvince),
                        ChooseAddressCityFragment.TAG);
                transaction.addToBackStack(ChooseAddressCityFragment.TAG);
                transaction.commit();
            } else {
                setAddressResult(
                        new AddressPlace(mSelectedCountry,
                                mSelectedProvince,
                                null,
                                null));
            }
        }
    }
}
