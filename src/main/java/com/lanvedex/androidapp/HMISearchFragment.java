/*
 * Shows a search entry screen. Once the layout is inflated, init sets the activity title and wires
 * the controls. A touch on the text field opens the activity's own keyboard input for it. The
 * search button opens a results fragment for the entered text, or shows an error when the field is
 * empty.
 */
package com.lanvedex.androidapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class HMISearchFragment extends HMIAudiobooksFragment
{

	private View mView = null;

	private TextView hmi_search_edittext;

	private Button hmi_search_button;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment HMISearchFragment.
	 */
	public static HMISearchFragment newInstance()
	{

		HMISearchFragment fragment = new HMISearchFragment();

		return fragment;
	}

	void init()
	{
		getAudiobooksActivity().setTitle("Search");

		hmi_search_edittext = (TextView) mView
				.findViewById(R.id.hmi_search_edittext);

		hmi_search_button = (Button) mView
				.findViewById(R.id.hmi_search_button);

		hmi_search_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An empty entry shows an error and returns before any results fragment is added;
				// a field holding only spaces is not empty here, so it passes.
				if (hmi_search_edittext.getText().toString().isEmpty ())
				{
					HMIParentActivity.getCurrentInstance ().showError("", "Please enter a search term to proceed");
					return;
				}
				
				getAudiobooksActivity().addFragment(HMISearchResultsFragment.newInstance(hmi_search_edittext.getText().toString ()), "TAG");
				
			}
		});

		hmi_search_edittext.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
			}
		});

		// Returning true consumes every touch, so the field's own touch handling never runs; only
		// ACTION_DOWN opens the activity's keyboard input for this field.
		hmi_search_edittext.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					getAudiobooksActivity().activateKeyBoardInput (hmi_search_edittext, false, "Enter Search Term");
				}
				return true;
			}
		});

	}

	public HMISearchFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.hmi_search_fragment, container, false);

		// init looks its views up in mView, so it has to run after the inflate call above.
		init();

		return mView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
