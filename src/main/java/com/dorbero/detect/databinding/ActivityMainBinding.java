/*
 * Binds the activity_main layout to a typed holder with a FrameLayout root and 26 child
 * references: buttons, switches, panels, a scroll view, an image, custom GlitchTextView and
 * ScanlineOverlayView instances and many TextViews. Callers go through either inflate overload or
 * straight to bind. bind looks each child up by ID in a fixed order, stops at the first one
 * missing and reports it, and only when all are found calls the private constructor. After that
 * the fields never change, so later access needs no further lookups.
 */
package com.dorbero.detect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorbero.detect.GlitchTextView;
import com.dorbero.detect.R;
import com.dorbero.detect.ScanlineOverlayView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view passed to bind, narrowed to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Held as a plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View attackOverlay;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final LinearLayout mainContainer;

  @NonNull
  public final LinearLayout panelCounter;

  @NonNull
  public final LinearLayout panelLastAttack;

  @NonNull
  public final LinearLayout panelStatus;

  @NonNull
  public final ScanlineOverlayView scanlineView;

  @NonNull
  public final SwitchCompat switchSound;

  @NonNull
  public final SwitchCompat switchVibrate;

  @NonNull
  public final TextView tvAttackCount;

  @NonNull
  public final TextView tvFrameCount;

  @NonNull
  public final TextView tvIfaceStatus;

  @NonNull
  public final TextView tvLastAttackDst;

  @NonNull
  public final TextView tvLastAttackReason;

  @NonNull
  public final TextView tvLastAttackSrc;

  @NonNull
  public final TextView tvLastAttackTime;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvModeStatus;

  @NonNull
  public final TextView tvNetworkStatus;

  @NonNull
  public final TextView tvRootStatus;

  @NonNull
  public final GlitchTextView tvSubtitle;

  @NonNull
  public final TextView tvUptime;

  /**
   * Parameters are positional and many share a type, so swapping two TextViews would still compile
   * but wire the wrong views; the order here, the assignments and the call in bind must change
   * together.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull View attackOverlay,
      @NonNull Button btnClear, @NonNull Button btnStart, @NonNull Button btnStop,
      @NonNull ImageView ivLogo, @NonNull ScrollView logScroll,
      @NonNull LinearLayout mainContainer, @NonNull LinearLayout panelCounter,
      @NonNull LinearLayout panelLastAttack, @NonNull LinearLayout panelStatus,
      @NonNull ScanlineOverlayView scanlineView, @NonNull SwitchCompat switchSound,
      @NonNull SwitchCompat switchVibrate, @NonNull TextView tvAttackCount,
      @NonNull TextView tvFrameCount, @NonNull TextView tvIfaceStatus,
      @NonNull TextView tvLastAttackDst, @NonNull TextView tvLastAttackReason,
      @NonNull TextView tvLastAttackSrc, @NonNull TextView tvLastAttackTime, @NonNull TextView tvLog,
      @NonNull TextView tvModeStatus, @NonNull TextView tvNetworkStatus,
      @NonNull TextView tvRootStatus, @NonNull GlitchTextView tvSubtitle,
      @NonNull TextView tvUptime) {
    // Each field is set once here and, being final and public, is read directly without getters.
    this.rootView = rootView;
    this.attackOverlay = attackOverlay;
    this.btnClear = btnClear;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.ivLogo = ivLogo;
    this.logScroll = logScroll;
    this.mainContainer = mainContainer;
    this.panelCounter = panelCounter;
    this.panelLastAttack = panelLastAttack;
    this.panelStatus = panelStatus;
    this.scanlineView = scanlineView;
    this.switchSound = switchSound;
    this.switchVibrate = switchVibrate;
    this.tvAttackCount = tvAttackCount;
    this.tvFrameCount = tvFrameCount;
    this.tvIfaceStatus = tvIfaceStatus;
    this.tvLastAttackDst = tvLastAttackDst;
    this.tvLastAttackReason = tvLastAttackReason;
    this.tvLastAttackSrc = tvLastAttackSrc;
    this.tvLastAttackTime = tvLastAttackTime;
    this.tvLog = tvLog;
    this.tvModeStatus = tvModeStatus;
    this.tvNetworkStatus = tvNetworkStatus;
    this.tvRootStatus = tvRootStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvUptime = tvUptime;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout so callers get the concrete root without
   * casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent: the root gets no parent-derived layout params and is left
   * detached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout root itself rather than
    // parent; attaching is done by hand below, after which bind sees the same root either way.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Requires a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the labeled block to the error below.
    int id;
    missingId: {
      // Lookups follow field-name order, starting here; the first null stops the block, so later
      // IDs are never searched and id keeps the one that failed.
      id = R.id.attackOverlay;
      View attackOverlay = ViewBindings.findChildViewById(rootView, id);
      // findChildViewById searches the root's descendants, so a view nested at any depth under the
      // root is found, not only direct children.
      if (attackOverlay == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.logScroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.mainContainer;
      LinearLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.panelCounter;
      LinearLayout panelCounter = ViewBindings.findChildViewById(rootView, id);
      if (panelCounter == null) {
        break missingId;
      }

      id = R.id.panelLastAttack;
      LinearLayout panelLastAttack = ViewBindings.findChildViewById(rootView, id);
      if (panelLastAttack == null) {
        break missingId;
      }

      id = R.id.panelStatus;
      LinearLayout panelStatus = ViewBindings.findChildViewById(rootView, id);
      if (panelStatus == null) {
        break missingId;
      }

      id = R.id.scanlineView;
      // The result is cast to the declared type on assignment, so a view with this ID that is not
      // a ScanlineOverlayView fails with ClassCastException rather than the missing-view error.
      ScanlineOverlayView scanlineView = ViewBindings.findChildViewById(rootView, id);
      if (scanlineView == null) {
        break missingId;
      }

      id = R.id.switchSound;
      SwitchCompat switchSound = ViewBindings.findChildViewById(rootView, id);
      if (switchSound == null) {
        break missingId;
      }

      id = R.id.switchVibrate;
      SwitchCompat switchVibrate = ViewBindings.findChildViewById(rootView, id);
      if (switchVibrate == null) {
        break missingId;
      }

      id = R.id.tvAttackCount;
      TextView tvAttackCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAttackCount == null) {
        break missingId;
      }

      id = R.id.tvFrameCount;
      TextView tvFrameCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFrameCount == null) {
        break missingId;
      }

      id = R.id.tvIfaceStatus;
      TextView tvIfaceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvIfaceStatus == null) {
        break missingId;
      }

      id = R.id.tvLastAttackDst;
      TextView tvLastAttackDst = ViewBindings.findChildViewById(rootView, id);
      if (tvLastAttackDst == null) {
        break missingId;
      }

      id = R.id.tvLastAttackReason;
      TextView tvLastAttackReason = ViewBindings.findChildViewById(rootView, id);
      if (tvLastAttackReason == null) {
        break missingId;
      }

      id = R.id.tvLastAttackSrc;
      TextView tvLastAttackSrc = ViewBindings.findChildViewById(rootView, id);
      if (tvLastAttackSrc == null) {
        break missingId;
      }

      id = R.id.tvLastAttackTime;
      TextView tvLastAttackTime = ViewBindings.findChildViewById(rootView, id);
      if (tvLastAttackTime == null) {
        break missingId;
      }

      // A missing view early in the order hides later ones: if both btnStop and tvLog are absent,
      // only btnStop is reported, and fixing it reveals tvLog on the next bind.
      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvModeStatus;
      TextView tvModeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvModeStatus == null) {
        break missingId;
      }

      id = R.id.tvNetworkStatus;
      TextView tvNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkStatus == null) {
        break missingId;
      }

      id = R.id.tvRootStatus;
      TextView tvRootStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRootStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      GlitchTextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // Last lookup; adding a view means inserting a step like this, assigning its ID to id first
      // so a miss is still reported by name.
      id = R.id.tvUptime;
      TextView tvUptime = ViewBindings.findChildViewById(rootView, id);
      if (tvUptime == null) {
        break missingId;
      }

      // Reached only after all 26 lookups succeed; the root cast is unchecked, so a root that is
      // not a FrameLayout throws ClassCastException even though every child was found.
      return new ActivityMainBinding((FrameLayout) rootView, attackOverlay, btnClear, btnStart,
          btnStop, ivLogo, logScroll, mainContainer, panelCounter, panelLastAttack, panelStatus,
          scanlineView, switchSound, switchVibrate, tvAttackCount, tvFrameCount, tvIfaceStatus,
          tvLastAttackDst, tvLastAttackReason, tvLastAttackSrc, tvLastAttackTime, tvLog,
          tvModeStatus, tvNetworkStatus, tvRootStatus, tvSubtitle, tvUptime);
    }
    // getResourceName gives the package:type/entry form, so a missing tvUptime produces a message
    // ending in id/tvUptime.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so neither inflate overload declares it; it propagates to
    // whoever called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
