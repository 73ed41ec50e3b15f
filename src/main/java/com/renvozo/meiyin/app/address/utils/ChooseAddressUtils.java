/*
 * Loads a country, province, city and district tree from a JSON asset into one static cached list,
 * and looks up names for an AddressPlace by its ids. Both public loadPlace methods hold the same
 * lock and then reach loadCountries, which parses the asset only while the cache is empty.
 * loadProvinces, loadCitys and loadDistricts nest inside it, one call per level, and each sorts
 * its list by id. The id lookup walks the cached tree and writes the names it finds into the
 * caller's place nodes. readStream turns the asset stream into bytes for the parser.
 */
package com.renvozo.meiyin.app.address.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.renvozo.meiyin.app.address.model.AddressPlace;
import com.renvozo.meiyin.util.NumberFormatUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址选择
 */

public class ChooseAddressUtils {


    /**
     * Makes the check-then-fill of the cache one step, so two threads cannot parse the asset into
     * the same list at once.
     */
    private static final Object lock = new Object();
    /**
     * Shared cache for the only asset path used here. The synchronized wrapper guards single list
     * calls, while the lock covers the whole fill.
     */
    private static final List<AddressPlace.Country> countryArrayList_CN = Collections.synchronizedList(new ArrayList<AddressPlace.Country>());


    /**
     * 从Json数据中加载所有国家
     */
    private static List<AddressPlace.Country> loadCountries(Context context,
                                                            List<AddressPlace.Country> countryArrayList,
                                                            String path) {
        // A list that already holds entries is returned untouched, so after a load that adds
        // anything the asset is not parsed again.
        if (countryArrayList.size() < 1) {

            String placeJson = null;
            AssetManager mAssetManager = context.getAssets();
            InputStream stream = null;
            try {
                stream = mAssetManager.open(path);
                byte[] bs = readStream(stream);
                // Decoded with the platform default charset.
                placeJson = new String(bs);
            } catch (IOException e) {
                // The early return leaves the list empty, so a later call tries the read again.
                e.printStackTrace();
                // 读取失败时不解析，直接返回
                return countryArrayList;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // The root object maps country id keys to objects that hold a "country" name and a
                // "provinces" object.
                JSONObject countriesObject = new JSONObject(placeJson);
                int id = -1;
                AddressPlace.Country country;
                JSONObject singleProvince;
                JSONObject provinceObject;
                for (Iterator<String> iterator = countriesObject.keys();
                     iterator.hasNext(); ) {
                    country = new AddressPlace.Country();
                    // The child is looked up with the parsed id turned back into text, not the raw
                    // key, so it is found only where that text matches the key.
                    id = NumberFormatUtil.parseInt(iterator.next());
                    country.mId = id;
                    singleProvince = countriesObject.optJSONObject(String.valueOf(id));
                    country.mName = singleProvince.optString("country");
                    provinceObject = singleProvince.optJSONObject("provinces");
                    loadProvinces(country.provinceArrayList, provinceObject);
                    countryArrayList.add(country);
                }

            } catch (JSONException e) {
                // A parse error keeps the countries added before it; the list is then non-empty,
                // so no later call parses again.
                e.printStackTrace();
            }
            try {
                // Sorts countries by ascending id using Country.compareTo.
                Collections.sort(countryArrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return countryArrayList;
    }

    /**
     * Returns the cached list itself, not a copy, so every caller sees and shares the same nodes.
     */
    public static List<AddressPlace.Country> loadPlace(Context context) {
        synchronized (lock) {
            return loadCountries(context, countryArrayList_CN, "address/Location_CN.json");
        }
    }

    /**
     * Writes names into the given place by id; the private overload sets out when the result is
     * true.
     */
    public static boolean loadPlace(Context context, AddressPlace place) {
        synchronized (lock) {
            return loadPlace(context, countryArrayList_CN, place, "address/Location_CN.json");
        }
    }

    /**
     * 根据Id 从Json数据加载名称地址
     *
     * @param place 需要加载名称的地址
     * @return boolean 是否加载成功
     */
    private static boolean loadPlace(Context context, List<AddressPlace.Country> countryArrayList, AddressPlace place, final String filePathName) {

        if (place == null) {
            return false;
        }
        if (place.mCountry == null) {
            return false;
        }
        // Fills the cache on first use, still under the caller's lock.
        if (countryArrayList.isEmpty()) {
            loadCountries(context, countryArrayList, filePathName);
        }

        if (countryArrayList.size() > 0) {

            for (AddressPlace.Country item : countryArrayList) {
                if (item != null) {
                    // Only the first country with a matching id is used, and its result is final
                    // even if later entries share that id.
                    if (item.mId == place.mCountry.mId) {
                        place.mCountry.mName = item.mName;
                        // A place that stops at country succeeds as soon as the country matches.
                        if (place.mProvince == null) {
                            return true;
                        } else {
                            for (AddressPlace.Province province : item.provinceArrayList) {
                                if (province != null && province.mId == place.mProvince.mId) {
                                    place.mProvince.mName = province.mName;
                                    if (place.mCity == null) {
                                        return true;
                                    } else {
                                        for (AddressPlace.City city : province.cityArrayList) {
                                            if (city != null && city.mId == place.mCity.mId) {
                                                place.mCity.mName = city.mName;
                                                return true;
                                            }
                                        }
                                    }
                                    // The province matched but no city has that id. For place (86,
                                    // 10, 200), where province 10 lacks city 200, the result is
                                    // false while the names for 86 and 10 stay written.
                                    return false;
                                }
                            }
                        }
                        // The country matched but its province id was not found; the country name
                        // is already set.
                        return false;
                    }
                }
            }

        }

        // Also the result when no country id matches or the asset could not be loaded.
        return false;
    }

    /**
     * Builds one Province per key, reading "province", "letter" and the nested "citys" object; a
     * null object leaves the list unchanged.
     */
    private static void loadProvinces(List<AddressPlace.Province> provinceArrayList, JSONObject provinceObject) {
        if (provinceObject != null) {
            int id = -1;
            AddressPlace.Province province;
            JSONObject singleProvince;
            JSONObject cityObject;
            for (Iterator<String> iterator = provinceObject.keys();
                 iterator.hasNext(); ) {
                province = new AddressPlace.Province();
                id = NumberFormatUtil.parseInt(iterator.next());
                province.mId = id;
                singleProvince = provinceObject.optJSONObject(String.valueOf(id));
                province.mName = singleProvince.optString("province");
                province.mLetter = singleProvince.optString("letter");
                cityObject = singleProvince.optJSONObject("citys");
                loadCitys(province.cityArrayList, cityObject);
                provinceArrayList.add(province);
            }
            // Sorting is skipped for zero or one entries, where the order cannot change.
            if (provinceArrayList.size() > 1) {
                Collections.sort(provinceArrayList);
            }
        }
    }

    /**
     * 加载市所有信息
     */
    private static void loadCitys(ArrayList<AddressPlace.City> cityArrayList, JSONObject cityObject) {
        if (cityObject != null) {
            int id = -1;
            AddressPlace.City city;
            JSONObject singleCity;
            JSONObject districtObject;
            for (Iterator<String> iterator = cityObject.keys();
                 iterator.hasNext(); ) {
                city = new AddressPlace.City();
                id = NumberFormatUtil.parseInt(iterator.next());
                city.mId = id;
                singleCity = cityObject.optJSONObject(String.valueOf(id));
                city.mName = singleCity.optString("city");
                //加载县
                districtObject = singleCity.optJSONObject("districts");
                // Each city's districts are loaded before the city is added, so the city joins the
                // list with its subtree complete.
                loadDistricts(city.mDistrictList, districtObject);
                cityArrayList.add(city);
            }
            if (cityArrayList.size() > 1) {
                Collections.sort(cityArrayList);
            }
        }
    }

    /**
     * 加载县所有信息
     */
    private static void loadDistricts(ArrayList<AddressPlace.District> districtArrayList, JSONObject districtObject) {
        if (districtObject != null) {
            int id = -1;
            AddressPlace.District district;
            JSONObject singleDistrict;
            for (Iterator<String> iterator = districtObject.keys();
                 iterator.hasNext(); ) {
                district = new AddressPlace.District();
                id = NumberFormatUtil.parseInt(iterator.next());
                district.mId = id;
                singleDistrict = districtObject.optJSONObject(String.valueOf(id));
                // Each district takes its name from "district" and its post code from "postcode";
                // optString gives an empty string when a field is absent.
                district.mName = singleDistrict.optString("district");
                district.mPostCode = singleDistrict.optString("postcode");
                districtArrayList.add(district);
            }
            if (districtArrayList.size() > 1) {
                Collections.sort(districtArrayList);
            }
        }
    }

    /**
     * Reads until read returns -1, copying each chunk of up to 1024 bytes. The input stream is
     * left open for the caller; loadCountries closes it in its finally block.
     */
    public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        byte[] data = outSteam.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied out.
        outSteam.close();

        return data;
    }

}
