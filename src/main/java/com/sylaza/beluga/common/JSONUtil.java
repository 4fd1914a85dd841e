package com.sylaza.beluga.common;

import android.os.Build;
import android.os.Bundle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

  /**
   * @return a defensive copy of the given string on API levels <= 8, otherwise the string itself.
   */
  public static String getStringNoLeak(String str) {
    // Null passes through as null.
    if (str == null) return null;
    // On older API levels, copy the string to avoid holding on to its backing data.
    if (Build.VERSION.SDK_INT <= 8) {
      return new String(str);
    } else {
      return str;
    }
  }

  /**
   * @return a Bundle containing the contents of the given JSONObject
   * @throws JSONException
   */
  public static Bundle toBundle(JSONObject jsonObj) throws JSONException {
    Bundle bundle = new Bundle();
    Iterator<String> keyIter = jsonObj.keys();
    while (keyIter.hasNext()) {
      String key = keyIter.next();
      // Only strings, arrays and objects are copied. Numbers, booleans and JSON nulls are skipped
      // without error.
      Object value = jsonObj.get(key);
      if (value instanceof String) {
        bundle.putString(key, (String) value);
      } else if (value instanceof JSONArray) {
        JSONArray jsonArr = (JSONArray) value;
        // An empty array always becomes an empty parcelable list, whatever it was meant to hold.
        if (jsonArr.length() == 0) {
          bundle.putParcelableArrayList(key, Lists.<Bundle>newArrayList());
        } else if (jsonArr.get(0) instanceof JSONObject) {
          bundle.putParcelableArrayList(key, toBundleArray(jsonArr));
        } else if (jsonArr.get(0) instanceof String) {
          bundle.putStringArrayList(key, toStringArray(jsonArr));
        }
      } else if (value instanceof JSONObject) {
        // Nested objects recurse, so nesting depth equals recursion depth.
        bundle.putBundle(key, toBundle((JSONObject) value));
      }
    }
    return bundle;
  }

  /**
   * @return a list of Bundles containing the contents of the given JSONArray
   * @throws JSONException
   */
  public static ArrayList<Bundle> toBundleArray(JSONArray jsonArr) throws JSONException {
    ArrayList<Bundle> bundles = Lists.newArrayList();
    for (int i = 0; i < jsonArr.length(); i++) {
      // Throws JSONException if any element is not an object.
      bundles.add(toBundle(jsonArr.getJSONObject(i)));
    }
    return bundles;
  }
  /**
   * @return a list of strings containing the contents of the given JSONArray
   * @throws JSONException
   */
  public static ArrayList<String> toStringArray(JSONArray jsonArr) throws JSONException {
    ArrayList<String> strs = Lists.newArrayList();
    for (int i = 0; i < jsonArr.length(); i++) {
      strs.add(jsonArr.getString(i));
    }
    return strs;
  }
}
