/*
 * Shows two list fragments in one container, switched by tabs: the "near" fragment is added on
 * first launch and the "life" fragment is created lazily the first time the second tab is opened.
 * Tab clicks hide and show fragments instead of replacing them, so each keeps its state.
 * currentFrag and prevTab record the active tab and route the filter, search and refresh actions
 * to it.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.util.Util;

public class HealthVillageActivity extends BaseActivity {

	/**
	 * Reassigned in every onCreate, so it refers to the most recently created instance.
	 */
	public static HealthVillageActivity self;
	private ArrayList<PTInfoData> ptData = new ArrayList<PTInfoData>();
	private HealthVillageHealthLifeFragment lifeFrag;
	private HealthVillageNearFragment nearFrag;
	private TextView prevTab;
	private Fragment currentFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthvillage);

		HealthVillageActivity.self = this;
		// The first tab starts selected to match the near fragment; onClickTab compares ids
		// against this to ignore taps on the already selected tab.
		prevTab = (TextView) findViewById(R.id.tab1);

		initListeners();
		showMenu();
		setTitle(R.string.health_village);
		setRightBarButtonImage(R.drawable.button_filter);

		nearFrag = new HealthVillageNearFragment();

		// After recreation the manager has already restored the fragments under their tags, so
		// adding here would create a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.container, nearFrag, "near");
			ft.commit();
			ft.show(nearFrag);
		} else {
			// Recreated: the tabs are the fragments that the FragmentManager restored.
			nearFrag = (HealthVillageNearFragment) getFragmentManager().findFragmentByTag("near");
			// Stays null if the second tab was never opened before recreation.
			lifeFrag = (HealthVillageHealthLifeFragment) getFragmentManager().findFragmentByTag("life");
		}

		currentFrag = nearFrag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 새로고침 요청 시 건강생활 목록 다시 불러오기
		if (resultCode == RESULT_HEALTHLIFE_REFRESH_REQUIRED) {
			// Reloads only when the life tab is showing.
			if (currentFrag == lifeFrag) {
				lifeFrag.loadHealthLife();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClickTab(View v) {
		TextView tab = (TextView) v;
		if (tab.getId() != prevTab.getId()) { // 이전에누른버튼제외

			prevTab.setTextColor(Color.WHITE);
			tab.setTextColor(getResources().getColor(R.color.title_blue));

			prevTab.setBackgroundResource(0);
			tab.setBackgroundResource(R.drawable.area_tab_w);

			prevTab = tab;

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Disabled first and re-enabled only in the tab2 case, so the write button appears
			// only on the life tab.
			setWriteButtonEnabled(false);

			switch (v.getId()) {
			case R.id.tab1:
				ft.show(nearFrag);
				if (lifeFrag != null) {
					ft.hide(lifeFrag);
				}
				currentFrag = nearFrag;
				break;
			case R.id.tab2:
				ft.hide(nearFrag);
				if (lifeFrag != null) {
					ft.show(lifeFrag);
				} else {
					lifeFrag = new HealthVillageHealthLifeFragment();
					ft.add(R.id.container, lifeFrag, "life");
				}
				currentFrag = lifeFrag;
				setWriteButtonEnabled(true);
				break;
			}

			ft.commit();
		}
	}

	/**
	 * 오른쪽 상단 검색옵션 클릭 시
	 */
	@Override
	public void onClickRightBarButton(View v) {
		if (currentFrag == nearFrag) {
			toggleSearchOption();
		}
	}

	/**
	 * 검색 클릭 시
	 */
	public void onClickSearch(View v) {
		saveSearchOption();
		Util.showLoading(this);
		// prevTab always holds the selected tab after onClickTab.
		switch (prevTab.getId()) {
		case R.id.tab1:
			nearFrag.findLocation();
			break;
		case R.id.tab2:
			lifeFrag.loadHealthLife();
			break;
		}
	}

	public void onClickWriteButton(View v) {
		Intent intent = new Intent(this, HealthVillageWriteActivity.class);
		intent.putExtra("write_mode", HealthVillageWriteActivity.MODE_WRITE);
		// Request code 0 is never checked; onActivityResult reacts to the result code alone.
		startActivityForResult(intent, 0);
	}
}
