/*
 * Shows an onboarding dialog that asks whether the user streams to a personal timeline or to a
 * business page, and logs an analytics event when it opens and on each choice. The personal button
 * only dismisses the dialog. The business button asks the hosting activity to open
 * PermissionsActivity for a result, dismisses, and clears the show-personal-business preference.
 * The host must be a LiveStreamActivity, or the cast in the business handler throws
 * ClassCastException.
 */
package io.live4.billy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import io.live4.Live4Preferences;
import io.live4.LiveStreamActivity;
import io.live4.PermissionsActivity;
import io.live4.R;
import io.live4.analytics.LIVE4Analytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import io.live4.FacebookStreamingUIKt;

public class PageTypeDialogFragment extends DialogFragment {
    Logger log = LoggerFactory.getLogger(PageTypeDialogFragment.class);
    private LIVE4Analytics analytics;
    private Live4Preferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Analytics and preferences are set up here, not in onCreate, so the click handlers below
        // can use them once the view exists.
        analytics = LIVE4Analytics.Companion.getInstance(getActivity());
        analytics.logEvent("onb_timeline_or_page_shown", null);

        prefs = new Live4Preferences(getContext());

        View root = inflater.inflate(R.layout.fragment_personal_or_business, viewGroup, false);

        Button personalBtn = root.findViewById(R.id.personalPageBtn);
        Button businessBtn = root.findViewById(R.id.businessPageBtn);

        personalBtn.setOnClickListener((v) -> {
            analytics.logEvent("onb_timeline_or_page_timeline", null);
            getDialog().dismiss();
        });

        businessBtn.setOnClickListener((v) -> {
            // The request is started from the activity, not the fragment, so the
            // CHOOSE_PERMISSION_REQUEST_CODE result goes to LiveStreamActivity's onActivityResult.
            analytics.logEvent("onb_timeline_or_page_page", null);
            ((LiveStreamActivity) getActivity()).startActivityForResult(new Intent(getContext(), PermissionsActivity.class),
                    FacebookStreamingUIKt.CHOOSE_PERMISSION_REQUEST_CODE);
            getDialog().dismiss();
            // Only the business path writes this preference; choosing personal leaves it
            // unchanged.
            prefs.setShowPersonalBusiness(false);
        });

        return root;
    }

    /**
     * These lifecycle overrides only delegate to DialogFragment and add no behaviour.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
