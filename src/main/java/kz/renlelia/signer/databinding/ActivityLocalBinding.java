/*
 * Wraps the activity_local layout so its views can be reached as typed fields. inflate turns the
 * layout resource into a view tree, bind looks up each required child by id, and the private
 * constructor stores what was found in public final fields. Callers show getRoot on screen and use
 * the fields to reach the buttons, labels, check box, password input and progress bar without
 * their own findViewById calls. An instance exists only when every listed view was found;
 * otherwise bind throws NullPointerException naming the first missing id. The fields never change
 * after construction, so one instance stays tied to one inflated tree.
 */
package kz.renlelia.signer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import kz.renlelia.signer.R;

/**
 * Implementing ViewBinding lets code that handles any binding ask for its root; all view
 * references are fixed when bind builds the instance.
 */
public final class ActivityLocalBinding implements ViewBinding {
  /**
   * Top of the inflated tree; every public field below is a view found beneath it, so they all
   * belong to the same tree.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton advanced;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final MaterialButton checkResult;

  @NonNull
  public final MaterialCheckBox detached;

  @NonNull
  public final TextView documentName;

  @NonNull
  public final LinearLayout form;

  @NonNull
  public final LinearLayout home;

  @NonNull
  public final MaterialButton homeSign;

  @NonNull
  public final MaterialButton homeVerify;

  @NonNull
  public final LinearLayout keyFields;

  @NonNull
  public final TextView keyName;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final MaterialButton pickDocument;

  @NonNull
  public final MaterialButton pickKey;

  @NonNull
  public final MaterialButton pickSignature;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton run;

  @NonNull
  public final MaterialButton save;

  @NonNull
  public final MaterialButton share;

  @NonNull
  public final TextView signatureName;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialButton viewDocument;

  private ActivityLocalBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton advanced,
      @NonNull ImageButton back, @NonNull MaterialButton checkResult,
      @NonNull MaterialCheckBox detached, @NonNull TextView documentName,
      @NonNull LinearLayout form, @NonNull LinearLayout home, @NonNull MaterialButton homeSign,
      @NonNull MaterialButton homeVerify, @NonNull LinearLayout keyFields,
      @NonNull TextView keyName, @NonNull TextInputEditText password,
      @NonNull MaterialButton pickDocument, @NonNull MaterialButton pickKey,
      @NonNull MaterialButton pickSignature, @NonNull ProgressBar progress,
      @NonNull MaterialButton run, @NonNull MaterialButton save, @NonNull MaterialButton share,
      @NonNull TextView signatureName, @NonNull TextView status, @NonNull TextView title,
      @NonNull MaterialButton viewDocument) {
    this.rootView = rootView;
    this.advanced = advanced;
    this.back = back;
    this.checkResult = checkResult;
    this.detached = detached;
    this.documentName = documentName;
    this.form = form;
    this.home = home;
    this.homeSign = homeSign;
    this.homeVerify = homeVerify;
    this.keyFields = keyFields;
    this.keyName = keyName;
    this.password = password;
    this.pickDocument = pickDocument;
    this.pickKey = pickKey;
    this.pickSignature = pickSignature;
    this.progress = progress;
    this.run = run;
    this.save = save;
    this.share = share;
    this.signatureName = signatureName;
    this.status = status;
    this.title = title;
    this.viewDocument = viewDocument;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view bind received, cast to LinearLayout; this is the view to place on
    // screen or add to a container.
    return rootView;
  }

  @NonNull
  public static ActivityLocalBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach leave the tree standalone: the root's layout attributes are not
    // turned into layout parameters until the root is added to some container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent only supplies the root's layout parameters;
    // inflate then returns the layout's own root rather than the parent, which is the view bind
    // must search.
    View root = inflater.inflate(R.layout.activity_local, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocalBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in the fixed order below, so when several views are absent only the first is
      // reported: with both back and run missing, the block breaks at back and run is never
      // checked.
      id = R.id.advanced;
      // findChildViewById searches only the views below rootView, not rootView itself, and gives
      // null when the id is absent or rootView is not a ViewGroup.
      MaterialButton advanced = ViewBindings.findChildViewById(rootView, id);
      if (advanced == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.checkResult;
      MaterialButton checkResult = ViewBindings.findChildViewById(rootView, id);
      if (checkResult == null) {
        break missingId;
      }

      id = R.id.detached;
      MaterialCheckBox detached = ViewBindings.findChildViewById(rootView, id);
      if (detached == null) {
        break missingId;
      }

      id = R.id.documentName;
      TextView documentName = ViewBindings.findChildViewById(rootView, id);
      if (documentName == null) {
        break missingId;
      }

      id = R.id.form;
      LinearLayout form = ViewBindings.findChildViewById(rootView, id);
      if (form == null) {
        break missingId;
      }

      id = R.id.home;
      LinearLayout home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      id = R.id.homeSign;
      MaterialButton homeSign = ViewBindings.findChildViewById(rootView, id);
      if (homeSign == null) {
        break missingId;
      }

      id = R.id.homeVerify;
      MaterialButton homeVerify = ViewBindings.findChildViewById(rootView, id);
      if (homeVerify == null) {
        break missingId;
      }

      id = R.id.keyFields;
      LinearLayout keyFields = ViewBindings.findChildViewById(rootView, id);
      if (keyFields == null) {
        break missingId;
      }

      id = R.id.keyName;
      TextView keyName = ViewBindings.findChildViewById(rootView, id);
      if (keyName == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.pickDocument;
      MaterialButton pickDocument = ViewBindings.findChildViewById(rootView, id);
      if (pickDocument == null) {
        break missingId;
      }

      id = R.id.pickKey;
      MaterialButton pickKey = ViewBindings.findChildViewById(rootView, id);
      if (pickKey == null) {
        break missingId;
      }

      id = R.id.pickSignature;
      MaterialButton pickSignature = ViewBindings.findChildViewById(rootView, id);
      if (pickSignature == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.run;
      MaterialButton run = ViewBindings.findChildViewById(rootView, id);
      if (run == null) {
        break missingId;
      }

      id = R.id.save;
      MaterialButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.share;
      MaterialButton share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.signatureName;
      TextView signatureName = ViewBindings.findChildViewById(rootView, id);
      if (signatureName == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.viewDocument;
      MaterialButton viewDocument = ViewBindings.findChildViewById(rootView, id);
      if (viewDocument == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout; it runs only
      // once every lookup above has succeeded.
      return new ActivityLocalBinding((LinearLayout) rootView, advanced, back, checkResult,
          detached, documentName, form, home, homeSign, homeVerify, keyFields, keyName, password,
          pickDocument, pickKey, pickSignature, progress, run, save, share, signatureName, status,
          title, viewDocument);
    }
    // Reached only through a break, so id holds the first missing view's id. The message uses its
    // resource name, e.g. "kz.renlelia.signer:id/advanced", not the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown before any binding object exists, so a caller never receives a
    // partly filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
