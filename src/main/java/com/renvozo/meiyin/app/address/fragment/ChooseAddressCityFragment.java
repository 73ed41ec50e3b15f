/*
 * Shows the cities of one province as a list and reports the tapped city to the hosting activity.
 * The province arrives as a Serializable argument from newInstance, onCreate takes its city list,
 * and onCreateView lets the base class build the ListView before attaching a CityAdapter over that
 * list. onAttach checks that the host activity implements OnItemClick. A row click first records
 * the position in the base class and then calls onCitySelected. Each row shows the city name, with
 * an arrow only when the city has at least one district.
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

import java.util.ArrayList;

public class ChooseAddressCityFragment extends ChooseAddressBaseFragment {

    /**
     * Bundle key shared by newInstance, which writes the province, and onCreate, which reads it.
     */
    private static String PROVINCE = "PROVINCE";
    ArrayList<AddressPlace.City> citysArrayList;
    private OnItemClick mListener;

    /**
     * Hides the base class TAG, so ChooseAddressCityFragment.TAG yields this class's name.
     */
    public static String TAG = ChooseAddressCityFragment.class.getName();

    /**
     * 带参数的fragment创建方法，如果没有参数，可以简化
     */
    public static ChooseAddressCityFragment newInstance(AddressPlace.Province p) {
        // Passing the province through arguments lets the framework hand the same bundle back when
        // it recreates the fragment, so onCreate can read it again after a restore.
        ChooseAddressCityFragment fragment = new ChooseAddressCityFragment();
        Bundle args = new Bundle();
        args.putSerializable(PROVINCE, p);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast both checks and stores the callback. An activity that does not implement
            // OnItemClick fails here with a message naming it, not later on the first click.
            mListener = (OnItemClick)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the argument set by newInstance. The field refers to the province's own city
        // list.
        AddressPlace.Province p = (AddressPlace.Province)getArguments().getSerializable(PROVINCE);
        citysArrayList = p.cityArrayList;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call inflates the layout and assigns mChooseAddressLv, so the adapter can only
        // be set after it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mChooseAddressLv.setAdapter(new CityAdapter());
        return view;
    }

    //====================================================
    // handle events
    //====================================================

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Positions at or past the list size are ignored and fire no callback.
        if (position < citysArrayList.size()) {
            AddressPlace.City city = citysArrayList.get(position);
            if (mListener != null) {
                mListener.onCitySelected(city);
            }
        }
    }

    //====================================================
    // adapter
    //====================================================

    class CityAdapter extends BaseAdapter {

        @Override public int getCount() {
            // A null list gives zero rows, so the list view simply shows nothing.
            if (ChooseAddressCityFragment.this.citysArrayList != null) {
                return ChooseAddressCityFragment.this.citysArrayList.size();
            }
            return 0;
        }

        @Override public Object getItem(int position) {
            if (ChooseAddressCityFragment.this.citysArrayList != null) {
                return ChooseAddressCityFragment.this.citysArrayList.get(position);
            }
            return null;
        }

        @Override public long getItemId(int position) {
            // Uses the city's own mId as the row id. Out-of-range positions or null entries give
            // 0L, so with 3 cities, position 5 yields 0L.
            if (ChooseAddressCityFragment.this.citysArrayList != null && ChooseAddressCityFragment.this.citysArrayList.size() > position) {
                AddressPlace.City city = ChooseAddressCityFragment.this.citysArrayList.get(position);
                if (city != null) {
                    return city.mId;
                }
            }
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflating and looking up views happens only for a new row. Recycled rows reuse the
            // holder stored in their tag, which avoids repeated findViewById calls while
            // scrolling.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ChooseAddressCityFragment.this.getActivity()).inflate(R.layout.meiyin_choose_address_list_item, parent, false);
                holder.mNameTv = (TextView)convertView.findViewById(R.id.meiyin_choose_address_item_name_tv);
                holder.mArrowIv = (ImageView)convertView.findViewById(R.id.meiyin_choose_address_item_arrow_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            AddressPlace.City city = (AddressPlace.City)getItem(position);
            if (city != null) {
                holder.mNameTv.setText(city.mName);
            } else {
                // Clearing the text matters for recycled rows, which would otherwise keep the
                // previous city's name.
                holder.mNameTv.setText("");
            }
            // The arrow marks cities that have districts below them. A null city, null list or
            // empty list hides it. Both branches set visibility because the row view may be
            // recycled.
            if (city == null || city.mDistrictList == null || city.mDistrictList.size() <= 0) {
                holder.mArrowIv.setVisibility(View.GONE);
            } else {
                holder.mArrowIv.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView mNameTv;
            ImageView mArrowIv;
        }
    }

    /**
     * Callback the hosting activity must implement. onAttach enforces this.
     */
    public interface OnItemClick {
        void onCitySelected(AddressPlace.City city);
    }
}
