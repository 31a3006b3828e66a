/*
 * Shows a two-level area picker. Provinces are parsed from R.xml.provinces, with optional "same
 * city" and "nationwide" entries added first according to intent extras. Choosing a province loads
 * the cities from R.xml.cities whose pid equals the province's sign. A province with no cities, or
 * any city, is returned to the caller through setResult(1) with a "city" extra: either the
 * province name, or the province and city joined by two spaces. Back from the city list redraws
 * the province list, and back from the province list finishes. The two click listeners share
 * selectCity and provinceSelected.
 */
package com.calvotec.android.activity;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.adapter.SetCityAdapter;
import com.calvotec.android.domain.UserInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 地区选择
 * 
 */
public class SetUserinfoCity extends BaseActivity {
	private SetCityAdapter setCityAdapter;

	private SetCityAdapter setCityAdapterCity;

	/**
	 * Reparsed from the XML on every province click.
	 */
	private List<UserInfo> cityInfoList;
	private List<UserInfo> provinceSelected;
	private List<UserInfo> provinceInfoList;

	ListView listView;
	String selectCity;
	Calendar dateAndTime;
	DateFormat fmtDateAndTime;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setuserinfocity);
		
		listView = (ListView) findViewById(R.id.setting_person_city);
		// "nolimit" true adds the nationwide entry, and "romvelocal" false adds the same-city
		// entry. Both are inserted at index 0, same-city first, so when both apply the nationwide
		// entry ends up on top.
		boolean limit = getIntent().getBooleanExtra("nolimit", false);
		boolean romve = getIntent().getBooleanExtra("romvelocal", false);
		try {
			provinceInfoList = getUserInfo();
			if (!romve) {
				UserInfo userInfo1 = new UserInfo();
				userInfo1.setCity(getString(R.string.app_lookout_sameCity));
				provinceInfoList.add(0, userInfo1);
			}
			if (limit) {
				UserInfo userInfo2 = new UserInfo();
				userInfo2.setCity(getString(R.string.app_lookout_nationwidet));
				provinceInfoList.add(0, userInfo2);
			}
		} catch (Exception e) {
			// A parse failure is only printed, and init still runs with whatever provinceInfoList
			// holds.
			e.printStackTrace();
		}
		init();
	}

	/**
	 * Rebuilds the province adapter and reattaches the province listener; executeBack calls it to
	 * leave the city level.
	 */
	public void init() {
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.area_choose));
		setCityAdapter = new SetCityAdapter(this, provinceInfoList,1);
		listView.setAdapter(setCityAdapter);
		listView.setOnItemClickListener(listener);
	}

	@Override
	protected void back() {
		executeBack();
	}

	/**
	 * 
	 * <p>
	 * Title: executeBack()
	 * <p>
	 * Description:返回到初始状态的地址选择框
	 */
	public void executeBack() {
		// A non-empty provinceSelected means the city list is showing. Clearing it makes the next
		// back press finish the screen.
		if (provinceSelected != null && provinceSelected.size() != 0) {
			init();
			provinceSelected = null;
		} else {
			finish();
		}
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A fresh list on each click, so cities from an earlier province are never carried
			// over.
			provinceSelected = new ArrayList<UserInfo>();
			UserInfo provinceInfo = provinceInfoList.get(position);
			selectCity = provinceInfo.getCity();
			try {
				cityInfoList = getUserInfoCity();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (UserInfo uInfo : cityInfoList) {
				// Matches the province's sign against each city's pid; a province with sign 3
				// keeps only the cities whose pid is 3.
				if (provinceInfo.getSign() == uInfo.getPid()) {
					provinceSelected.add(uInfo);
				}
			}

			if (provinceSelected.size() == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("city", selectCity);
				// 没有下级城市，直接返回所选地区
				intent = getIntent();
				intent.putExtras(bundle);
				// Result code 1, not RESULT_OK, so callers must test for 1.
				SetUserinfoCity.this.setResult(1, intent);
				SetUserinfoCity.this.finish();
			} else {
				((TextView) findViewById(R.id.title_text)).setText(selectCity);
				setCityAdapterCity = new SetCityAdapter(SetUserinfoCity.this,
						provinceSelected,2);
				listView.setAdapter(setCityAdapterCity);
				// listener2 indexes provinceSelected, so the adapter and the listener have to be
				// swapped together.
				listView.setOnItemClickListener(listener2);
			}

			

		}
	};

	
	

	/**
	 * The list is created at START_DOCUMENT, and each Province element is added at its END_TAG.
	 * Attributes are read by position, not by name: index 0 is parsed as the integer sign and
	 * index 1 is the name. The finally block closes the parser even when parseInt throws.
	 */
	public List<UserInfo> getUserInfo() throws Exception {
		List<UserInfo> userInfoslist = null;
		UserInfo userInfo = null;
		XmlResourceParser xrp = getResources().getXml(R.xml.provinces);
		try {
		int event = xrp.getEventType();
		while (event != XmlResourceParser.END_DOCUMENT) {
			switch (event) {
			case XmlResourceParser.START_DOCUMENT:
				userInfoslist = new ArrayList<UserInfo>();
				break;

			case XmlResourceParser.START_TAG:
				if ("Province".equals(xrp.getName())) {
					userInfo = new UserInfo();
					userInfo.setSign(Integer.parseInt(xrp.getAttributeValue(0)));
					userInfo.setCity(xrp.getAttributeValue(1));
				}
				break;

			case XmlResourceParser.END_TAG:
				if ("Province".equals(xrp.getName())) {
					userInfoslist.add(userInfo);
					userInfo = null;
				}
				break;

			}
			event = xrp.next();
		}
		} finally {
			xrp.close();
		}
		return userInfoslist;
	}

	/**
	 * Same parse as getUserInfo for City elements, with a third attribute, index 2, parsed as the
	 * parent province's pid.
	 */
	public List<UserInfo> getUserInfoCity() throws Exception {
		List<UserInfo> userInfoslist = null;
		UserInfo userInfo = null;
		XmlResourceParser xrp = getResources().getXml(R.xml.cities);
		try {
		int event = xrp.getEventType();
		while (event != XmlResourceParser.END_DOCUMENT) {
			switch (event) {
			case XmlResourceParser.START_DOCUMENT:
				userInfoslist = new ArrayList<UserInfo>();
				break;

			case XmlResourceParser.START_TAG:
				if ("City".equals(xrp.getName())) {
					userInfo = new UserInfo();
					userInfo.setSign(Integer.parseInt(xrp.getAttributeValue(0)));
					userInfo.setCity(xrp.getAttributeValue(1));
					userInfo.setPid(Integer.parseInt(xrp.getAttributeValue(2)));
				}
				break;

			case XmlResourceParser.END_TAG:
				if ("City".equals(xrp.getName())) {
					userInfoslist.add(userInfo);
					userInfo = null;
				}
				break;

			}
			event = xrp.next();
		}
		} finally {
			xrp.close();
		}
		return userInfoslist;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			executeBack();
			// Returning true consumes the back key, so the superclass never closes the screen on
			// its own.
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	private AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UserInfo userInfo = provinceSelected.get(position);
			// Appends the city to the province name already in selectCity with two spaces, giving
			// for example "ProvinceA  CityB".
			selectCity += "  " + userInfo.getCity();
			Bundle bundle = new Bundle();
			bundle.putString("city", selectCity);
			// 选中城市后直接返回所选地区
			intent = getIntent();
			intent.putExtras(bundle);
			SetUserinfoCity.this.setResult(1, intent);
			SetUserinfoCity.this.finish();
		}
	};
}
