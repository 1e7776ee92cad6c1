/*
 * Shows the main menu screen. On each resume it hides the activity's back button, sets the title,
 * turns off keyboard input and sets the welcome text from the login state. On pause it shows the
 * back button again.
 */
package com.lanvedex.androidapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HMIMainMenu extends HMIAudiobooksFragment{

    private View mView = null;
    TextView welcomeText = null;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment HMIMainMenu.
     */
    public static HMIMainMenu newInstance() {
        HMIMainMenu fragment = new HMIMainMenu();
        return fragment;
    }

    public HMIMainMenu() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(
                R.layout.hmi_main_menu, container, false);
        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause(){
        super.onPause();
        super.onDetach();
        getAudiobooksActivity().showBackButton();
    }

    @Override
    public void onResume(){
        // The back button is hidden while this menu is showing, and onPause brings it back.
        getAudiobooksActivity().hideBackButton();
        super.onResume();
        getAudiobooksActivity().setTitle("Main Menu");
        HMIParentActivity.getCurrentInstance().deactivateKeyBoardInput();

        // The text view is looked up on every resume because getView stays null until onCreateView
        // has returned a view.
        if(getView() != null) {
            welcomeText = (TextView) getView().findViewById(R.id.welcome_text);
        }

        // The greeting is chosen from the app-wide login state as it stands at resume time, so a
        // later login change only shows after the next resume.
        if(AudiobooksApp.getAppInstance().isLoggedIn())
        {
            welcomeText.setText("Welcome to Audiobooks.com");
        }
        else{
            welcomeText.setText("Limited Access");
        }


    }



}
