/*
 * Binds the activity_splash layout: a ConstraintLayout root with an icon ImageView and two
 * TextViews for name and tag. The inflate overloads inflate the layout, attach it only on request,
 * and pass the root to bind. bind resolves the three children in a fixed order and returns a
 * binding holding all of them. If any child is absent, it throws NullPointerException naming the
 * first id that was not found.
 */
package com.galradex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galradex.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView splashIcon;

  @NonNull
  public final TextView splashName;

  @NonNull
  public final TextView splashTag;

  private ActivitySplashBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView splashIcon,
      @NonNull TextView splashName, @NonNull TextView splashTag) {
    this.rootView = rootView;
    this.splashIcon = splashIcon;
    this.splashName = splashName;
    this.splashTag = splashTag;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added by addView below when requested, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break leaves it on the first missing view. For
    // example, a layout lacking both splash_name and splash_tag reports splash_name, because the
    // tag lookup never runs.
    missingId: {
      id = R.id.splash_icon;
      ImageView splashIcon = ViewBindings.findChildViewById(rootView, id);
      if (splashIcon == null) {
        break missingId;
      }

      id = R.id.splash_name;
      TextView splashName = ViewBindings.findChildViewById(rootView, id);
      if (splashName == null) {
        break missingId;
      }

      id = R.id.splash_tag;
      TextView splashTag = ViewBindings.findChildViewById(rootView, id);
      if (splashTag == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; a different root type fails
      // with ClassCastException.
      return new ActivitySplashBinding((ConstraintLayout) rootView, splashIcon, splashName,
          splashTag);
    }
    // getResourceName turns the numeric id into its full package:type/name form, so the message
    // names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
