/*
 * Top level of the address picker: lists countries and reports the tapped one to the host
 * activity. It takes no arguments. Instead, onAttach loads the country list through
 * ChooseAddressUtils.loadPlace and then checks that the activity implements OnItemClick.
 * onCreateView lets the base class build the ListView and attaches a CountryAdapter over the
 * loaded list. A click records the position in the base class and then calls onCountrySelected.
 * Each row shows the country name, with an arrow only when the country has provinces.
 */
package com.renvozo.meiyin.app.address.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.address.model.AddressPlace;
import com.renvozo.meiyin.app.address.utils.ChooseAddressUtils;

import java.util.List;

public class ChooseAddressCountryFragment extends ChooseAddressBaseFragment {

    public static String TAG = ChooseAddressCountryFragment.class.getName();
    List<AddressPlace.Country> countryArrayList;
    private OnItemClick mListener;

    /**
     * No arguments are needed because the data is loaded in onAttach.
     */
    public static ChooseAddressCountryFragment newInstance() {
        return new ChooseAddressCountryFragment();
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView builds the adapter, so the list is in place when rows
        // are first drawn. It is loaded again on each attach.
        countryArrayList = ChooseAddressUtils.loadPlace(getActivity());
        try {
            // Fails at attach time, with a message naming the activity, if the host does not
            // implement OnItemClick.
            mListener = (OnItemClick)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first, because the base call creates mChooseAddressLv.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mChooseAddressLv.setAdapter(new CountryAdapter());
        return view;
    }

    //====================================================
    // handle events
    //====================================================

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        // Clicks at or past the list size are ignored and fire no callback.
        if (position < countryArrayList.size()) {
            AddressPlace.Country country = countryArrayList.get(position);
            if (mListener != null) {
                mListener.onCountrySelected(country);
            }
        }

    }

    //====================================================
    // adapter
    //====================================================

    private class CountryAdapter extends BaseAdapter {

        @Override public int getCount() {
            // A null list yields zero rows instead of an exception.
            if (ChooseAddressCountryFragment.this.countryArrayList != null) {
                return ChooseAddressCountryFragment.this.countryArrayList.size();
            }
            return 0;
        }

        @Override public Object getItem(int position) {
            if (ChooseAddressCountryFragment.this.countryArrayList != null) {
                return ChooseAddressCountryFragment.this.countryArrayList.get(position);
            }
            return null;
        }

        @Override public long getItemId(int position) {
            // Row id is the country's mId. An out-of-range position or null entry gives 0L, so
            // with 2 countries, position 2 gives 0L.
            if (ChooseAddressCountryFragment.this.countryArrayList != null && ChooseAddressCountryFragment.this.countryArrayList.size() > position) {
                AddressPlace.Country country = ChooseAddressCountryFragment.this.countryArrayList.get(position);
                if (country != null) {
                    return country.mId;
                }
            }
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are looked up once per new row. Recycled rows reuse the holder kept in the
            // view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ChooseAddressCountryFragment.this.getActivity()).inflate(R.layout.meiyin_choose_address_list_item, parent, false);
                holder.mNameTv = (TextView)convertView.findViewById(R.id.meiyin_choose_address_item_name_tv);
                holder.mArrowIv = (ImageView)convertView.findViewById(R.id.meiyin_choose_address_item_arrow_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            AddressPlace.Country country = (AddressPlace.Country)this.getItem(position);
            if (country != null) {
                holder.mNameTv.setText(country.mName);
            } else {
                // Clears leftover text when a recycled row has no country.
                holder.mNameTv.setText("");
            }
            // Shows the arrow only when there are provinces to drill into. Both branches set
            // visibility so a recycled row never keeps a stale arrow.
            if (country == null || country.provinceArrayList == null || country.provinceArrayList.size() <= 0) {
                holder.mArrowIv.setVisibility(View.GONE);
            } else {
                holder.mArrowIv.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView mNameTv;
            ImageView mArrowIv;
        }
    }

    /**
     * Host activities must implement this to receive the chosen country. onAttach checks it.
     */
    public interface OnItemClick {
        void onCountrySelected(AddressPlace.Country country);
    }
}
