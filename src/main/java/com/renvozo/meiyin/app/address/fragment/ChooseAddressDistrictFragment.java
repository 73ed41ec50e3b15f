/*
 * Last level of the address picker: lists the districts of one city and reports the tapped
 * district to the host activity. The city comes in as a Serializable argument from newInstance,
 * onCreate takes its district list, and onCreateView attaches an adapter over that list after the
 * base class has built the ListView. onAttach checks that the host implements OnItemClick. A click
 * records the position in the base class and then calls onDistrictSelected. Rows show the district
 * name, and the arrow is always hidden.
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

public class ChooseAddressDistrictFragment extends ChooseAddressBaseFragment {

    public static final String TAG = ChooseAddressDistrictFragment.class.getName();

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ADDRESS_CITY = "ADDRESS_CITY";


    private ArrayList<AddressPlace.District> mDistrictDataList;


    private OnItemClick mListener;

    public static ChooseAddressDistrictFragment newInstance(AddressPlace.City city) {
        // Storing the city in the arguments bundle lets onCreate read it again when the framework
        // recreates the fragment.
        ChooseAddressDistrictFragment fragment = new ChooseAddressDistrictFragment();
        Bundle args = new Bundle();
        args.putSerializable(ADDRESS_CITY,city);
        fragment.setArguments(args);
        return fragment;
    }


    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement OnItemClick fails here with a message naming it.
            mListener = (OnItemClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+ " must implement OnItemClick");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while reading the city is caught and its stack trace printed. mDistrictDataList
        // then stays null, and the adapter shows an empty list.
        try{
            // Reads back the city that newInstance stored under ADDRESS_CITY.
            AddressPlace.City city = (AddressPlace.City) getArguments().getSerializable(ADDRESS_CITY);
            mDistrictDataList = city.mDistrictList;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the adapter is set, because the base call creates mChooseAddressLv.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Despite its name, CityAdapter here serves District rows from mDistrictDataList.
        mChooseAddressLv.setAdapter(new CityAdapter());

        return view;
    }

    //====================================================
    // handle events
    //====================================================

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        // Positions at or past the list size fire no callback.
        if (position < mDistrictDataList.size()) {
            AddressPlace.District district = mDistrictDataList.get(position);
            if (mListener != null) {
                mListener.onDistrictSelected(district);
            }
        }
    }

    //====================================================
    // adapter
    //====================================================

    class CityAdapter extends BaseAdapter {

        @Override public int getCount() {
            // A null list, for example after the exception path in onCreate, gives zero rows.
            if (ChooseAddressDistrictFragment.this.mDistrictDataList != null) {
                return ChooseAddressDistrictFragment.this.mDistrictDataList.size();
            }
            return 0;
        }

        @Override public Object getItem(int position) {
            if (ChooseAddressDistrictFragment.this.mDistrictDataList != null) {
                return ChooseAddressDistrictFragment.this.mDistrictDataList.get(position);
            }
            return null;
        }

        @Override public long getItemId(int position) {
            // Uses the district's mId as the row id. An out-of-range position or null entry gives
            // 0L, so with 4 districts, position 4 gives 0L.
            if (ChooseAddressDistrictFragment.this.mDistrictDataList != null && ChooseAddressDistrictFragment.this.mDistrictDataList.size() > position) {
                AddressPlace.District district = ChooseAddressDistrictFragment.this.mDistrictDataList.get(position);
                if (district != null) {
                    return district.mId;
                }
            }
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are looked up only for a new row. Recycled rows reuse the holder stored in
            // their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ChooseAddressDistrictFragment.this.getActivity()).inflate(R.layout.meiyin_choose_address_list_item, parent, false);
                holder.mNameTv = (TextView)convertView.findViewById(R.id.meiyin_choose_address_item_name_tv);
                holder.mArrowIv = (ImageView)convertView.findViewById(R.id.meiyin_choose_address_item_arrow_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            AddressPlace.District city = (AddressPlace.District)getItem(position);
            if (city != null) {
                holder.mNameTv.setText(city.mName);
            } else {
                // Clears text a recycled row may still carry when there is no district.
                holder.mNameTv.setText("");
            }
            // Always hidden, whatever state a recycled row had.
            holder.mArrowIv.setVisibility(View.GONE);
            return convertView;
        }

        private class ViewHolder {
            TextView mNameTv;
            ImageView mArrowIv;
        }
    }

    /**
     * Host activities must implement this to receive the chosen district. onAttach enforces it.
     */
    public interface OnItemClick {
        void onDistrictSelected(AddressPlace.District district);
    }
}
