/*
 * Shows a user's header above the feed of that user's posts. The user comes from setUser or, when
 * that was not called, from the cache key in the arguments in onCreate, and must exist before the
 * view is built. Follow taps refresh the header from local state, and each first page refreshes it
 * from the server. The feed itself comes from an own-profile request or an other-user request.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.User;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.components.ActionButton;
import de.belmevan.pulsschlag.util.CacheUtils;
import de.belmevan.pulsschlag.util.ViewUtils;

import java.util.List;

/**
 * A user's profile: avatar, name, counts and the follow button above the user's posts. The user
 * comes from setUser or from a cached User whose key is in the arguments.
 */
public class UserProfileFragment extends FeedFragment {

    private User user;
    private ImageView avatarView;
    private TextView nameLabel;
    private TextView countLabel;
    private ActionButton followButton;

    public static UserProfileFragment Builder() {
        return new UserProfileFragment();
    }

    public UserProfileFragment setUser(User user) {
        this.user = user;
        formattedNavigationTitle = user.getName();
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when setUser was not called on this instance; CacheUtils reads the User that
        // the arguments point to.
        if (user == null && getArguments() != null) {
            setUser(CacheUtils.getObjectFromCache(getArguments(), User.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new header for every view: the old one still belongs to the old list.
        headerView = inflater.inflate(R.layout.user_profile_header, null, false);
        avatarView = (ImageView) headerView.findViewById(R.id.user_profile_avatar);
        nameLabel = (TextView) headerView.findViewById(R.id.user_profile_name);
        countLabel = (TextView) headerView.findViewById(R.id.user_profile_counts);
        followButton = (ActionButton) headerView.findViewById(R.id.user_profile_follow);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollow();
            }
        });
        // Fills the header from what the user object already holds, before the server details
        // arrive.
        showUser();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * False when no one is logged in or the logged-in user has no id; a null id on the shown user
     * also gives false.
     */
    private boolean isOwnProfile() {
        User me = Preferences.me();
        return me != null && me.getId() != null && me.getId().equals(user.getId());
    }

    private void showUser() {
        ViewUtils.setAvatarForUser(avatarView, user, getResources());
        nameLabel.setText(user.getName());
        // The format receives document count, followers and follows, in that order.
        countLabel.setText(getString(R.string.user_profile_counts, user.getDocumentCount(), user.getFollowers(), user.getFollows()));
        if (isOwnProfile()) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            ViewUtils.setFollowButton(user, followButton, getResources());
        }
    }

    /**
     * Flips the follow state locally right after starting the request, without waiting for its
     * result. For example, an unfollowed user with 10 followers at once shows 11 and the unfollow
     * state.
     */
    private void onFollow() {
        boolean follow = !user.isFollowedByLoggedInUser();
        if (follow) {
            HttpClient.shared().followUser(user);
        } else {
            HttpClient.shared().unfollowUser(user);
        }
        user.setFollowedByLoggedInUser(follow);
        user.setFollowers(user.getFollowers() + (follow ? 1 : -1));
        showUser();
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (getActivity() == null)
            return;

        // The details (counts, follow status) are fetched again with every first page.
        if (offset == 0) {
            HttpClient.shared().getDetailsForUser(user, new ResponseHandler<Void>() {
                @Override
                public void onSuccess(Void response) {
                    // The name may have changed on the server, so the title and header are
                    // refreshed; the header is updated only while a view exists.
                    formattedNavigationTitle = user.getName();
                    if (isResumed()) {
                        getMainActivity().getNavigationBar().setFormattedBarTitle(formattedNavigationTitle);
                    }
                    if (getView() != null) {
                        showUser();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            });
        }

        ResponseHandler<List<Document>> handler = pageHandler();
        // The own profile uses the logged-in user's endpoint, while other profiles pass the user.
        if (isOwnProfile()) {
            HttpClient.shared().getFeedForLoggedInUser(offset, limit, handler);
        } else {
            HttpClient.shared().getFeedForUser(offset, limit, user, handler);
        }
    }
}
