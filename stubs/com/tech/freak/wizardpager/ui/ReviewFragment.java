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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The last page of the wizard: the review rows of every page of the current sequence. A tap on a
 * row goes back to its page.
 */
public class ReviewFragment extends Fragment implements ModelCallbacks {
    private static final String ARG_TITLE = "title";

    /** Implemented by the wizard's activity. */
    public interface Callbacks {
        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String pageKey);
    }

    private Callbacks mCallbacks;
    private AbstractWizardModel mWizardModel;
    private final List<ReviewItem> mCurrentReviewItems = new ArrayList<>();
    private BaseAdapter mAdapter;

    public static ReviewFragment create(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        ReviewFragment fragment = new ReviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement ReviewFragment.Callbacks");
        }
        mCallbacks = (Callbacks) context;
        mWizardModel = mCallbacks.onGetModel();
        mWizardModel.registerListener(this);
        onPageTreeChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = inflater.getContext();
        mAdapter = new ReviewAdapter();
        ListView list = new ListView(context);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallbacks.onEditScreenAfterReview(mCurrentReviewItems.get(position).getPageKey());
            }
        });
        return SingleChoiceFragment.titledList(context,
                getArguments() != null ? getArguments().getString(ARG_TITLE) : null, list);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWizardModel.unregisterListener(this);
        mCallbacks = null;
    }

    @Override
    public void onPageDataChanged(Page changedPage, String key) {
        onPageTreeChanged();
    }

    @Override
    public void onPageTreeChanged() {
        ArrayList<ReviewItem> reviewItems = new ArrayList<>();
        for (Page page : mWizardModel.getCurrentPageSequence()) {
            page.getReviewItems(reviewItems);
        }
        // A stable sort: rows of the same weight keep the order of their pages.
        Collections.sort(reviewItems, new Comparator<ReviewItem>() {
            @Override
            public int compare(ReviewItem a, ReviewItem b) {
                return Integer.compare(a.getWeight(), b.getWeight());
            }
        });
        mCurrentReviewItems.clear();
        mCurrentReviewItems.addAll(reviewItems);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public AbstractWizardModel getWizardModel() {
        return mWizardModel;
    }

    private class ReviewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCurrentReviewItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mCurrentReviewItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            if (view == null) {
                view = LayoutInflater.from(container.getContext())
                        .inflate(android.R.layout.simple_list_item_2, container, false);
            }
            ReviewItem item = mCurrentReviewItems.get(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
            ((TextView) view.findViewById(android.R.id.text2)).setText(item.getDisplayValue());
            return view;
        }
    }
}
