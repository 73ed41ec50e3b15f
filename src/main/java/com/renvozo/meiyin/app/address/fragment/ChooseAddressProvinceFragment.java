/*
 * Shows the provinces of one country as a list and reports the tapped province to the host
 * activity. The country arrives as a Serializable argument from newInstance, onCreate takes its
 * province list, and onCreateView attaches an adapter after the base class has built the ListView.
 * onAttach checks that the host implements OnItemClick. A click records the position in the base
 * class and then calls onProvinceSelected. Each row shows the province name, with an arrow only
 * when the province has cities.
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

public class ChooseAddressProvinceFragment extends ChooseAddressBaseFragment {

    /**
     * Bundle key shared by newInstance, the writer, and onCreate, the reader.
     */
    private static String COUNTRY = "COUNTRY";
    ArrayList<AddressPlace.Province> provincesArrayList;
    private OnItemClick mListener;

    /**
     * Hides the base class TAG, so ChooseAddressProvinceFragment.TAG yields this class's name.
     */
    public static String TAG = ChooseAddressProvinceFragment.class.getName();

    /**
     * 带参数的fragment创建方法，如果没有参数，可以简化
     */
    public static ChooseAddressProvinceFragment newInstance(AddressPlace.Country country) {
        // The country goes into the arguments bundle, which the framework restores on recreation,
        // so onCreate can read it again.
        ChooseAddressProvinceFragment fragment = new ChooseAddressProvinceFragment();
        Bundle args = new Bundle();
        args.putSerializable(COUNTRY, country);
        fragment.setArguments(args);

        return fragment;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, with a message naming the activity, when it does not implement
            // OnItemClick.
            mListener = (OnItemClick)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemClick");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the argument from newInstance. The field refers to the country's own province
        // list.
        AddressPlace.Country country = (AddressPlace.Country)getArguments().getSerializable(COUNTRY);
        provincesArrayList = country.provinceArrayList;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call creates mChooseAddressLv, so it must come before setAdapter.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Despite its name, CountryAdapter here serves Province rows from provincesArrayList.
        mChooseAddressLv.setAdapter(new CountryAdapter());
        return view;
    }

    //====================================================
    // handle events
    //====================================================

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Clicks at or past the list size are ignored and fire no callback.
        if (position < provincesArrayList.size()) {
            AddressPlace.Province province = provincesArrayList.get(position);
            if (mListener != null) {
                mListener.onProvinceSelected(province);
            }
        }

    }

    //====================================================
    // adapter
    //====================================================

    private class CountryAdapter extends BaseAdapter {

        @Override public int getCount() {
            // A null list gives zero rows, so nothing is drawn.
            if (ChooseAddressProvinceFragment.this.provincesArrayList != null) {
                return ChooseAddressProvinceFragment.this.provincesArrayList.size();
            }
            return 0;
        }

        @Override public Object getItem(int position) {
            if (ChooseAddressProvinceFragment.this.provincesArrayList != null) {
                return ChooseAddressProvinceFragment.this.provincesArrayList.get(position);
            }
            return null;
        }

        @Override public long getItemId(int position) {
            // Row id is the province's mId. An out-of-range position or null entry gives 0L, so
            // with 5 provinces, position 7 gives 0L.
            if (ChooseAddressProvinceFragment.this.provincesArrayList != null && ChooseAddressProvinceFragment.this.provincesArrayList.size() > position) {
                AddressPlace.Province province = ChooseAddressProvinceFragment.this.provincesArrayList.get(position);
                if (province != null) {
                    return province.mId;
                }
            }
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its views looked up once. Recycled rows take the holder
            // from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ChooseAddressProvinceFragment.this.getActivity()).inflate(R.layout.meiyin_choose_address_list_item, parent, false);
                holder.mTitleTv = (TextView)convertView.findViewById(R.id.meiyin_choose_address_item_name_tv);
                holder.mArrowIv = (ImageView)convertView.findViewById(R.id.meiyin_choose_address_item_arrow_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            AddressPlace.Province province = (AddressPlace.Province)getItem(position);
            if (province != null) {
                holder.mTitleTv.setText(province.mName);
            } else {
                // Clears a recycled row's old name when there is no province.
                holder.mTitleTv.setText("");
            }
            // The arrow shows only for provinces with at least one city. Both branches set
            // visibility so recycled rows never keep a stale arrow.
            if (province == null || province.cityArrayList == null || province.cityArrayList.size() <= 0) {
                holder.mArrowIv.setVisibility(View.GONE);
            } else {
                holder.mArrowIv.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView mTitleTv;
            ImageView mArrowIv;
        }
    }

    /**
     * Host activities must implement this to receive the chosen province. onAttach checks it.
     */
    public interface OnItemClick {
        void onProvinceSelected(AddressPlace.Province province);
    }
}
