/*
 * Reports a login result: the username, user id and any exception given, set once in the
 * constructor.
 */
package co.eldenor.android.messenger.event;

/**
 * EventBus event representing the result of a user's login
 */
public class LoginEvent extends BaseEvent {

    private final String mUserName;
    private final String mUserId;

    /**
     * The exception is stored through BaseEvent, not in a field here.
     */
    public LoginEvent(final String username, final String userId, final Exception exception) {
        super.setException(exception);
        mUserName = username;
        mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserId() { return mUserId; }

}
