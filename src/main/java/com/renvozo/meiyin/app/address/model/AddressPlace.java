/*
 * Holds a chosen address as up to four levels (country, province, city and district), each
 * identified by an integer id, with a name that can be filled in afterwards. The nested level
 * classes compare and sort by id alone, and each parent level keeps a list of its children, so a
 * whole tree can be built from data. AddressPlace itself keeps one node per level. Its id-only
 * constructor builds a nameless chain that ChooseAddressUtils.loadPlace can later fill with names.
 * equals and the text methods walk the levels from country downward and stop at the first missing
 * one.
 */
package com.renvozo.meiyin.app.address.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 地址结构
 * 格式：国家，省/市，区，邮编
 */
public class AddressPlace implements Serializable {

    /**
     * Top level; when it is null, equals treats the place as having no country and getText returns
     * an empty string.
     */
    public Country mCountry;

    public Province mProvince;

    public City mCity;

    /**
     * Only the constructor that takes nodes sets this, and equals, getText and toString never read
     * it.
     */
    public District mDistrict;

    /**
     * Identity and sort order come only from mId, so two nodes with the same id but different
     * names are equal.
     */
    public static class Country implements Serializable, Comparable {
        public int mId;
        public String mName;
        /**
         * Starts empty; ChooseAddressUtils.loadProvinces fills it in ascending id order.
         */
        public ArrayList<Province> provinceArrayList = new ArrayList<>();

        public Country() {
        }

        public Country(int id) {
            mId = id;
        }

        @Override
        public boolean equals(Object o) {
            // Anything that is not a Country, including null, falls to Object.equals, which
            // compares identity and so returns false here.
            if (o == null || !(o instanceof Country)) {
                return super.equals(o);
            }
            Country tem = (Country) o;
            return tem.mId == mId;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof Country) {
                Country tem = (Country) o;
                // Sorts in ascending id order: country 1 against country 2 gives 1 - 2 = -1.
                // Objects of any other type compare as 0.
                return mId - tem.mId;
            }
            return 0;
        }

        @Override
        public String toString() {
            return "Country{" +
                    "id=" + mId +
                    ", name='" + mName + '\'' +
                    '}';
        }
    }

    public static class Province implements Serializable, Comparable {
        public int mId;
        public String mName;
        /**
         * Filled from the "letter" field of the source data; none of the shown comparisons read
         * it.
         */
        public String mLetter;
        public ArrayList<City> cityArrayList = new ArrayList<>();

        public Province() {
        }

        public Province(int id) {
            this.mId = id;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Province)) {
                return super.equals(o);
            }
            Province tem = (Province) o;
            return tem.mId == mId;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof Province) {
                Province tem = (Province) o;
                return mId - tem.mId;
            }
            return 0;
        }

        @Override
        public String toString() {
            return "Province{" +
                    "name='" + mName + '\'' +
                    ", id=" + mId +
                    '}';
        }
    }

    public static class City implements Serializable, Comparable {
        public int mId;
        public String mName;
        /**
         * Districts under this city; toString prints this whole list.
         */
        public ArrayList<District> mDistrictList = new ArrayList<>();

        public City() {
        }

        public City(int id) {
            this.mId = id;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof City)) {
                return super.equals(o);
            }
            City tem = (City) o;
            return tem.mId == mId;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof City) {
                City tem = (City) o;
                return mId - tem.mId;
            }
            return 0;
        }

        @Override
        public String toString() {
            return "City{" +
                    "mId=" + mId +
                    ", mName='" + mName + '\'' +
                    ", mDistrictList=" + mDistrictList +
                    '}';
        }
    }

    /**
     * Leaf level with no child list and no id constructor, so callers set the id directly on the
     * field.
     */
    public static class District implements Serializable, Comparable {
        public int mId;
        public String mName;
        public String mPostCode;

        @Override
        public int compareTo(Object o) {
            if (o instanceof District) {
                District tem = (District) o;
                return mId - tem.mId;
            }
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // Here null fails instanceof and reaches the same identity fallback used by the other
            // levels.
            if (o instanceof District) {
                return mId == ((District) o).mId;
            }

            return super.equals(o);
        }

        @Override
        public String toString() {
            return "District{" +
                    "mId=" + mId +
                    ", mName='" + mName + '\'' +
                    ", mPostCode='" + mPostCode + '\'' +
                    '}';
        }
    }

    /**
     * Stores the given nodes as they are, so the place shares them with the caller.
     */
    public AddressPlace(Country mCountry, Province mProvince, City mCity, District mDistrict) {
        this.mCountry = mCountry;
        this.mProvince = mProvince;
        this.mCity = mCity;
        this.mDistrict = mDistrict;
    }

    public AddressPlace(Integer countryId,
                        Integer provinceId,
                        Integer cityId) {
        // A level is built only if its id is positive and its parent level was built. For example,
        // (86, 0, 5) yields a country alone and drops the city id.
        if (countryId != null && countryId > 0) {
            mCountry = new Country(countryId);
            if (provinceId != null && provinceId > 0) {
                mProvince = new Province(provinceId);
                if (cityId != null && cityId > 0) {
                    mCity = new City(cityId);
                }
            }
        }
    }

    /**
     * 目前已国家（省市为基础进行判定）
     *
     * @param o 进行比较的对象
     * @return true 两个地址在同一地址结构
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AddressPlace) {

            AddressPlace tem = (AddressPlace) o;
            // If either side has no country, the two are equal only when both lack one.
            if (tem.mCountry == null || mCountry == null) {
                return tem.mCountry == mCountry;
            }
            if (mCountry.equals(tem.mCountry)) {
                // When both sides have a province, the province ids and then the city ids decide
                // the result.
                if (tem.mProvince != null && mProvince != null) {
                    if (tem.mProvince.mId != mProvince.mId) {
                        return false;
                    }
                    if (tem.mCity != null && mCity != null) {
                        return tem.mCity.mId == mCity.mId;
                    } else {
                        // With one or both cities missing, the places are equal only if both are
                        // null, so (1,10,100) against (1,10,null) is false.
                        return tem.mCity == mCity;
                    }
                } else {
                    // The same rule applies at province level, so a country-only place never
                    // equals one that has a province.
                    return tem.mProvince == mProvince;
                }
            }
        }
        // Reached for null, for non-AddressPlace arguments and for different countries;
        // Object.equals then compares identity.
        return super.equals(o);
    }

    /**
     * @return 国家、省、市的名称，以空格分隔
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        if (mCountry != null) {
            sb.append(mCountry.mName);
            // A province is appended only when its name is non-empty, and a city only when the
            // province was appended. Names A, B, C give "A B C", while A, empty, C gives "A".
            if (mProvince != null && !TextUtils.isEmpty(mProvince.mName)) {
                sb.append(" " + mProvince.mName);
                if (mCity != null && !TextUtils.isEmpty(mCity.mName)) {
                    sb.append(" " + mCity.mName);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same walk as getText, but the names are joined with two spaces, giving "A  B  C".
     */
    public String getTextTwoSpace() {
        StringBuilder sb = new StringBuilder();
        if (mCountry != null) {
            sb.append(mCountry.mName);
            if (mProvince != null && !TextUtils.isEmpty(mProvince.mName)) {
                sb.append("  " + mProvince.mName);
                if (mCity != null && !TextUtils.isEmpty(mCity.mName)) {
                    sb.append("  " + mCity.mName);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The district is left out of this text.
        return "Place{" +
                "country=" + mCountry +
                ", province=" + mProvince +
                ", city=" + mCity +
                '}';
    }
}
