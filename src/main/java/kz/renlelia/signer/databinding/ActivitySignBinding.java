/*
 * Wraps the activity_sign layout so its views can be reached as typed fields. inflate turns the
 * layout resource into a view tree, bind looks up each required child by id, and the private
 * constructor stores them in public final fields. The layout root is exposed twice, through
 * getRoot and through signRoot, and both refer to one object. The remaining fields cover the
 * document and key cards, the password field, status and result text, the progress bar and the
 * action buttons. An instance exists only when every looked-up view is present; otherwise bind
 * throws NullPointerException naming the first missing id.
 */
package kz.renlelia.signer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import kz.renlelia.signer.R;

/**
 * Implementing ViewBinding lets code that handles any binding ask for its root; every view
 * reference is fixed once bind creates the instance.
 */
public final class ActivitySignBinding implements ViewBinding {
  /**
   * Top of the inflated tree; the looked-up fields are views beneath it, and signRoot is this same
   * view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView certificateInfo;

  @NonNull
  public final MaterialButton chooseKeyButton;

  @NonNull
  public final MaterialButton detailsButton;

  @NonNull
  public final TextView detailsText;

  @NonNull
  public final MaterialCardView documentCard;

  @NonNull
  public final TextView documentMeta;

  @NonNull
  public final TextView documentTitle;

  @NonNull
  public final MaterialButton forgetKeyButton;

  @NonNull
  public final MaterialCardView keyCard;

  @NonNull
  public final ProgressBar operationProgress;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextView requestSource;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final MaterialButton returnButton;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final MaterialButton signButton;

  @NonNull
  public final LinearLayout signContent;

  @NonNull
  public final LinearLayout signFooter;

  @NonNull
  public final TextView signHintText;

  /**
   * Refers to the same LinearLayout as rootView; bind takes it from the root instead of searching
   * by id, so it can never cause a missing-view error.
   */
  @NonNull
  public final LinearLayout signRoot;

  @NonNull
  public final ScrollView signScroll;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final LinearLayout statusPanel;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialButton viewDocumentButton;

  private ActivitySignBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backButton,
      @NonNull TextView certificateInfo, @NonNull MaterialButton chooseKeyButton,
      @NonNull MaterialButton detailsButton, @NonNull TextView detailsText,
      @NonNull MaterialCardView documentCard, @NonNull TextView documentMeta,
      @NonNull TextView documentTitle, @NonNull MaterialButton forgetKeyButton,
      @NonNull MaterialCardView keyCard, @NonNull ProgressBar operationProgress,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordLayout,
      @NonNull TextView requestSource, @NonNull TextView resultText,
      @NonNull MaterialButton returnButton, @NonNull TextView screenTitle,
      @NonNull MaterialButton signButton, @NonNull LinearLayout signContent,
      @NonNull LinearLayout signFooter, @NonNull TextView signHintText,
      @NonNull LinearLayout signRoot, @NonNull ScrollView signScroll, @NonNull ImageView statusIcon,
      @NonNull LinearLayout statusPanel, @NonNull TextView statusText,
      @NonNull MaterialButton viewDocumentButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.certificateInfo = certificateInfo;
    this.chooseKeyButton = chooseKeyButton;
    this.detailsButton = detailsButton;
    this.detailsText = detailsText;
    this.documentCard = documentCard;
    this.documentMeta = documentMeta;
    this.documentTitle = documentTitle;
    this.forgetKeyButton = forgetKeyButton;
    this.keyCard = keyCard;
    this.operationProgress = operationProgress;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.requestSource = requestSource;
    this.resultText = resultText;
    this.returnButton = returnButton;
    this.screenTitle = screenTitle;
    this.signButton = signButton;
    this.signContent = signContent;
    this.signFooter = signFooter;
    this.signHintText = signHintText;
    this.signRoot = signRoot;
    this.signScroll = signScroll;
    this.statusIcon = statusIcon;
    this.statusPanel = statusPanel;
    this.statusText = statusText;
    this.viewDocumentButton = viewDocumentButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns rootView, which is also exposed as signRoot; both references reach the same view.
    return rootView;
  }

  @NonNull
  public static ActivitySignBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach leave the tree standalone: the root's layout attributes are not
    // turned into layout parameters until the root is added to some container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent only supplies the root's layout parameters;
    // inflate then returns the layout's own root rather than the parent, which is the view bind
    // must search and cast.
    View root = inflater.inflate(R.layout.activity_sign, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in the fixed order below, so when several views are absent only the first is
      // reported: with both detailsText and statusIcon missing, the block breaks at detailsText
      // and statusIcon is never checked.
      id = R.id.backButton;
      // findChildViewById searches only the views below rootView, not rootView itself, and gives
      // null when the id is absent or rootView is not a ViewGroup.
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.certificateInfo;
      TextView certificateInfo = ViewBindings.findChildViewById(rootView, id);
      if (certificateInfo == null) {
        break missingId;
      }

      id = R.id.chooseKeyButton;
      MaterialButton chooseKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseKeyButton == null) {
        break missingId;
      }

      id = R.id.detailsButton;
      MaterialButton detailsButton = ViewBindings.findChildViewById(rootView, id);
      if (detailsButton == null) {
        break missingId;
      }

      id = R.id.detailsText;
      TextView detailsText = ViewBindings.findChildViewById(rootView, id);
      if (detailsText == null) {
        break missingId;
      }

      id = R.id.documentCard;
      MaterialCardView documentCard = ViewBindings.findChildViewById(rootView, id);
      if (documentCard == null) {
        break missingId;
      }

      id = R.id.documentMeta;
      TextView documentMeta = ViewBindings.findChildViewById(rootView, id);
      if (documentMeta == null) {
        break missingId;
      }

      id = R.id.documentTitle;
      TextView documentTitle = ViewBindings.findChildViewById(rootView, id);
      if (documentTitle == null) {
        break missingId;
      }

      id = R.id.forgetKeyButton;
      MaterialButton forgetKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (forgetKeyButton == null) {
        break missingId;
      }

      id = R.id.keyCard;
      MaterialCardView keyCard = ViewBindings.findChildViewById(rootView, id);
      if (keyCard == null) {
        break missingId;
      }

      id = R.id.operationProgress;
      ProgressBar operationProgress = ViewBindings.findChildViewById(rootView, id);
      if (operationProgress == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.requestSource;
      TextView requestSource = ViewBindings.findChildViewById(rootView, id);
      if (requestSource == null) {
        break missingId;
      }

      id = R.id.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.returnButton;
      MaterialButton returnButton = ViewBindings.findChildViewById(rootView, id);
      if (returnButton == null) {
        break missingId;
      }

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.signButton;
      MaterialButton signButton = ViewBindings.findChildViewById(rootView, id);
      if (signButton == null) {
        break missingId;
      }

      id = R.id.signContent;
      LinearLayout signContent = ViewBindings.findChildViewById(rootView, id);
      if (signContent == null) {
        break missingId;
      }

      id = R.id.signFooter;
      LinearLayout signFooter = ViewBindings.findChildViewById(rootView, id);
      if (signFooter == null) {
        break missingId;
      }

      id = R.id.signHintText;
      TextView signHintText = ViewBindings.findChildViewById(rootView, id);
      if (signHintText == null) {
        break missingId;
      }

      // signRoot is the layout root, and the child lookup skips rootView itself, so it is taken
      // directly instead. No id is assigned for it, so it can never be named in the missing-view
      // message; if the root is not a LinearLayout, this cast throws ClassCastException, and it
      // runs only after the lookups above have succeeded.
      LinearLayout signRoot = (LinearLayout) rootView;

      id = R.id.signScroll;
      ScrollView signScroll = ViewBindings.findChildViewById(rootView, id);
      if (signScroll == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.statusPanel;
      LinearLayout statusPanel = ViewBindings.findChildViewById(rootView, id);
      if (statusPanel == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.viewDocumentButton;
      MaterialButton viewDocumentButton = ViewBindings.findChildViewById(rootView, id);
      if (viewDocumentButton == null) {
        break missingId;
      }

      // rootView is cast again for the rootView field; that cast has already succeeded once for
      // signRoot, so both fields end up pointing to one object.
      return new ActivitySignBinding((LinearLayout) rootView, backButton, certificateInfo,
          chooseKeyButton, detailsButton, detailsText, documentCard, documentMeta, documentTitle,
          forgetKeyButton, keyCard, operationProgress, passwordInput, passwordLayout, requestSource,
          resultText, returnButton, screenTitle, signButton, signContent, signFooter, signHintText,
          signRoot, signScroll, statusIcon, statusPanel, statusText, viewDocumentButton);
    }
    // Reached only through a break, so id holds the first missing view's id. The message uses its
    // resource name, e.g. "kz.renlelia.signer:id/backButton", not the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown before any binding object exists, so a caller never receives a
    // partly filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
