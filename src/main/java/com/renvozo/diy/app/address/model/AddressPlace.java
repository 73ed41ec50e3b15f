/*
 * Holds a chosen place as a country, province, city and district chain, and each level also keeps
 * a list of the level below, so the same classes can hold a whole tree of places. The
 * four-argument constructor takes objects already picked. The id constructor builds bare nodes
 * with no names, keeping a lower level only when every higher id is present and above zero. The
 * text helpers join names from the top down. Each level compares and tests equality by mId alone,
 * which the outer equals builds on. Every class is Serializable, so a place can travel as an
 * Intent extra.
 */
package com.renvozo.diy.app.address.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressPlace implements Serializable {
    public Country mCountry;
    public Province mProvince;
    public City mCity;
    public District mDistrict;

    public AddressPlace(Country mCountry, Province mProvince, City mCity, District mDistrict) {
        this.mCountry = mCountry;
        this.mProvince = mProvince;
        this.mCity = mCity;
        this.mDistrict = mDistrict;
    }

    /**
     * Ids that are null, zero or negative stop the chain: (1, 0, 5) gives a country with id 1 and
     * no province or city, because the city id is only checked inside the province branch.
     */
    public AddressPlace(Integer countryId, Integer provinceId, Integer cityId) {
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
     * The district is left out of this string.
     */
    @Override public String toString() {
        return "Place{" + "country=" + mCountry + ", province=" + mProvince + ", city=" + mCity + '}';
    }

    /**
     * Stops at the first missing or unnamed level below the country, so a place whose province has
     * no name prints only the country even if a city is set. The country name is appended
     * unchecked, so a null name yields the text "null".
     */
    public String getText() {
        StringBuilder place = new StringBuilder();
        if (mCountry != null) {
            place.append(mCountry.mName);
            if (mProvince != null && !TextUtils.isEmpty(mProvince.mName)) {
                place.append(" " + mProvince.mName);
                if (mCity != null && !TextUtils.isEmpty(mCity.mName)) {
                    place.append(" " + mCity.mName);
                }
            }
        }
        return place.toString();
    }

    /**
     * Same walk as getText but joins with two spaces, so names A, B and C give "A  B  C".
     */
    public String getTextTwoSpace() {
        StringBuilder place = new StringBuilder();
        if (mCountry != null) {
            place.append(mCountry.mName);
            if (mProvince != null && !TextUtils.isEmpty(mProvince.mName)) {
                place.append("  " + mProvince.mName);
                if (mCity != null && !TextUtils.isEmpty(mCity.mName)) {
                    place.append("  " + mCity.mName);
                }
            }
        }
        return place.toString();
    }

    /**
     * Countries are compared by mId. If either side lacks a province, they are equal only when
     * both lack it. After that, equality goes by province mId, city presence and then city mId.
     * Districts are ignored, and every other case falls back to identity.
     */
    @Override public boolean equals(Object obj) {
        if (obj != null && obj instanceof AddressPlace) {
            AddressPlace otherObj = (AddressPlace) obj;
            if (otherObj.mCountry == null || mCountry == null) {
                return otherObj.mCountry == mCountry;
            } else if (mCountry.equals(otherObj.mCountry)) {
                if (otherObj.mProvince == null || mProvince == null) {
                    return otherObj.mProvince == mProvince;
                } else if (otherObj.mProvince.mId != mProvince.mId) {
                    return false;
                } else if (otherObj.mCity == null || mCity == null) {
                    return otherObj.mCity == mCity;
                } else {
                    return otherObj.mCity.mId == mCity.mId;
                }
            }
        }
        return super.equals(obj);
    }

    public static class Country implements Serializable, Comparable {
        public int mId;
        public String mName;
        /**
         * Starts empty so a loader can append provinces directly.
         */
        public ArrayList<Province> provinceArrayList = new ArrayList<>();

        public Country() {}

        public Country(int id) {mId = id;}

        /**
         * Orders by id difference, so sorting puts lower ids first; an object of any other type
         * compares as equal.
         */
        @Override public int compareTo(Object o) {
            if (o instanceof Country) return (mId - ((Country) o).mId);
            else return 0;
        }

        @Override public String toString() {return "Country{" + "id=" + mId + ", name='" + mName + '\'' + '}';}

        /**
         * Equal by mId only, so two countries with the same id but different names are equal;
         * non-Country objects fall back to identity.
         */
        @Override public boolean equals(Object obj) {
            if (obj != null && obj instanceof Country) {
                return ((Country) obj).mId == mId;
            }
            return super.equals(obj);
        }
    }

    public static class Province implements Serializable, Comparable {
        public int mId;
        public String mName;
        public String mLetter;
        /**
         * An empty list makes the chooser activity finish at the province level.
         */
        public ArrayList<City> cityArrayList = new ArrayList<>();

        public Province() {}

        public Province(int id) {mId = id;}

        @Override public int compareTo(Object o) {
            if (o instanceof Province) return (mId - ((Province) o).mId);
            else return 0;
        }

        @Override public String toString() {return "Province{" + "name='" + mName + '\'' + ", id=" + mId + '}';}

        @Override public boolean equals(Object obj) {
            if (obj != null && obj instanceof Province) {
                return ((Province) obj).mId == mId;
            }
            return super.equals(obj);
        }
    }

    public static class City implements Serializable, Comparable {

        public int mId;
        public String mName;
        /**
         * A null or empty list makes the chooser activity finish at the city level.
         */
        public ArrayList<District> mDistrictList = new ArrayList<>();

        public City() {}

        public City(int id) {mId = id;}

        @Override public int compareTo(Object o) {
            if (o instanceof City) return (mId - ((City) o).mId);
            else return 0;
        }

        /**
         * Unlike the other levels, this also prints the full district list.
         */
        @Override public String toString() {
            return "City{" + "mId=" + mId + ", mName='" + mName + '\'' + ", mDistrictList=" + mDistrictList + '}';
        }

        @Override public boolean equals(Object obj) {
            if (obj != null && obj instanceof City) {
                return ((City) obj).mId == mId;
            }
            return super.equals(obj);
        }
    }

    public static class District implements Serializable, Comparable {
        public int mId;
        public String mName;
        public String mPostCode;

        public District() {}

        @Override public int compareTo(Object o) {
            if (o instanceof District) return (mId - ((District) o).mId);
            else return 0;
        }

        @Override public boolean equals(Object obj) {
            // instanceof is false for null, so a null argument falls through to identity and
            // yields false.
            if (obj instanceof District) {
                return mId == ((District) obj).mId;
            }
            return super.equals(obj);
        }

        @Override public String toString() {
            return "District{" + "mId=" + mId + ", mName='" + mName + '\'' + ", mPostCode='" + mPostCode + '\'' + '}';
        }
    }
}
