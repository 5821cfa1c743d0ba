/*
 * Binds the activity_info layout to a typed holder exposing a GlitchTextView and a TextView found
 * by ID beneath a ConstraintLayout root. Both inflate overloads end in bind, the only caller of
 * the private constructor, so a holder is built only when both lookups succeed.
 */
package com.dorbero.detect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorbero.detect.GlitchTextView;
import com.dorbero.detect.R;

public final class ActivityInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GlitchTextView tvInfo;

  @NonNull
  public final TextView tvWebsiteInfo;

  private ActivityInfoBinding(@NonNull ConstraintLayout rootView, @NonNull GlitchTextView tvInfo,
      @NonNull TextView tvWebsiteInfo) {
    this.rootView = rootView;
    this.tvInfo = tvInfo;
    this.tvWebsiteInfo = tvWebsiteInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the view is added by hand afterwards, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the labeled block to the error below.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss: if tvInfo is absent, tvWebsiteInfo
      // is never searched and id stays R.id.tvInfo for the message.
      id = R.id.tvInfo;
      GlitchTextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvWebsiteInfo;
      TextView tvWebsiteInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvWebsiteInfo == null) {
        break missingId;
      }

      return new ActivityInfoBinding((ConstraintLayout) rootView, tvInfo, tvWebsiteInfo);
    }
    // getResourceName returns the package:type/entry form, so a missing tvWebsiteInfo yields a
    // message ending in id/tvWebsiteInfo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
