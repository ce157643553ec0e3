/*
 * Builds a two-tab screen in code and returns the tab host itself as the fragment's view. Each tab
 * indicator is inflated from custom_tab_layout and given its label. The tabs host Fragment1 as
 * Account and Fragment2 as Profile through the child fragment manager, so both live inside this
 * fragment.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.widgets.CustomTextView;

public class Fragment_MyProfile extends Fragment {

	Activity activity;
	FragmentTabHost mTabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();

		mTabHost = new FragmentTabHost(activity);
		mTabHost.setup(getActivity(), getChildFragmentManager(),R.layout.layout_myprofile);

		View tabView1 = LayoutInflater.from(activity).inflate(R.layout.custom_tab_layout, null);
		CustomTextView tvContent1 = tabView1.findViewById(R.id.tvTabContent);
		tvContent1.setText("Account");
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(tabView1),
				Fragment1.class, null);

		View tabView = LayoutInflater.from(activity).inflate(R.layout.custom_tab_layout, null);
		CustomTextView tvContent = tabView.findViewById(R.id.tvTabContent);
		tvContent.setText("Profile");
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(tabView),
				Fragment2.class, null);

		return mTabHost;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A new host is created in every onCreateView, so the reference is dropped when the view
		// goes away.
		mTabHost = null;
	}

}
