/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls. Its views are built in code, as the library's layouts are not here.
 */
package com.tech.freak.wizardpager.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

import java.util.ArrayList;

/**
 * Shows the title of a SingleFixedChoicePage and its choices as a single-choice list; a tap stores
 * the choice on the page.
 */
public class SingleChoiceFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private SingleFixedChoicePage mPage;

    public static SingleChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        SingleChoiceFragment fragment = new SingleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = (SingleFixedChoicePage) mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = inflater.getContext();
        final ArrayList<String> choices = new ArrayList<>();
        for (int i = 0; i < mPage.getOptionCount(); i++) {
            choices.add(mPage.getOptionAt(i));
        }
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_single_choice, android.R.id.text1, choices));
        int selected = choices.indexOf(mPage.getData().getString(Page.SIMPLE_DATA_KEY));
        if (selected >= 0) {
            list.setItemChecked(selected, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPage.getData().putString(Page.SIMPLE_DATA_KEY, choices.get(position));
                mPage.notifyDataChanged(Page.SIMPLE_DATA_KEY);
            }
        });
        return titledList(context, mPage.getTitle(), list);
    }

    /**
     * A page's view: its title in large type above the list, which takes the rest of the height.
     */
    static View titledList(Context context, CharSequence text, ListView list) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView title = new TextView(context);
        title.setTextAppearance(context, android.R.style.TextAppearance_Large);
        title.setPadding(padding, padding, padding, padding);
        title.setText(text);
        root.addView(title);
        root.addView(list,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
