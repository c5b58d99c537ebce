/*
 * Shows a list of form items in a RecyclerView and, when one is tapped, hands it the FormListener
 * before running it. The title comes from the "flow_title" argument, with a help header string as
 * the fallback, while items and the listener are set as fields by newInstance. Android calls
 * onViewCreated before onStart, and populateList relies on that order: it needs flowList to attach
 * a LabelListAdapter built over items, with this fragment as the click handler. Open and close
 * analytics events are sent on resume and pause unless tracking is suppressed or a click has
 * cleared trackEvents.
 */
package dynamicform;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.AnalyticsEventType;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import form.ButtonItem;
import form.CheckItem;
import form.EditItem;
import form.FormItem;
import form.SelectItem;
import form.TextItem;

import help.ui.LabelListAdapter;

import java.util.List;

import form.FormListener;

import app.res.SdkCore;

public class DynamicFormFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cleared by onClick, so the next onPause and onResume skip the close and open events;
     * onResume sets it back to true after its check.
     */
    public boolean trackEvents = true;

    public String title;

    public List<FormItem> items;
    public RecyclerView flowList;
    public FormListener formListener;

    public static DynamicFormFragment newInstance(Bundle bundle, List<FormItem> items, FormListener formListener) {
        DynamicFormFragment fragment = new DynamicFormFragment();
        fragment.setArguments(bundle);
        fragment.items = items;
        fragment.formListener = formListener;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        setToolbarTitle(title);
        populateList();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isEventTrackingSuppressed()) {
            if (trackEvents) {
                SdkCore.getInstance().component.getAnalytics().trackEvent(AnalyticsEventType.DYNAMIC_FORM_OPEN);
            }
        }

        // Reset only after the check, so just the one resume that follows a click goes untracked.
        trackEvents = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isEventTrackingSuppressed()) {
            if (trackEvents) {
                SdkCore.getInstance().component.getAnalytics().trackEvent(AnalyticsEventType.DYNAMIC_FORM_CLOSE);
            }
        }
    }

    @Override
    public boolean allowBackNavigation() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.hs__dynamic_form_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        flowList = view.findViewById(IdRes.flow_list);
        flowList.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    @Override
    public void onDestroyView() {
        // Dropped so the fragment keeps no view once its view is destroyed; populateList must not
        // run again until onViewCreated sets it.
        flowList = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The tag is read as the item's index in items. A missing tag fails unboxing with a
        // NullPointerException, and a non-Integer tag throws a ClassCastException.
        int position = (Integer) v.getTag();
        FormItem item = items.get(position);
        trackEvents = false;
        dispatchItem(item);
    }

    /**
     * Only the five listed subtypes get formListener here; any other FormItem runs perform without
     * one being set.
     */
    public final void dispatchItem(FormItem item) {
        if (item instanceof ButtonItem) {
            ((ButtonItem) item).setListener(formListener);
        } else if (item instanceof TextItem) {
            ((TextItem) item).setListener(formListener);
        } else if (item instanceof SelectItem) {
            ((SelectItem) item).setListener(formListener);
        } else if (item instanceof CheckItem) {
            ((CheckItem) item).setListener(formListener);
        } else if (item instanceof EditItem) {
            ((EditItem) item).setListener(formListener);
        }

        item.perform();
    }

    public void setListener(FormListener formListener) {
        this.formListener = formListener;
    }

    public final void populateList() {
        // With null items no adapter is set and the list stays empty; a new adapter is built on
        // every onStart.
        if (items != null) {
            LabelListAdapter adapter = new LabelListAdapter(items, this);
            flowList.setAdapter(adapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("flow_title");
            // Covers both a missing key and an empty string; if there is no arguments bundle,
            // title stays null.
            if (TextUtils.isEmpty(title)) {
                title = getString(StringRes.hs__help_header);
            }
        }
    }
}
