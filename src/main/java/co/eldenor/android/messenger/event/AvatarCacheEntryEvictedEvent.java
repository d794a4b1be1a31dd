package co.eldenor.android.messenger.event;

/**
 * An event representing the eviction of an avatar from the cache
 */
public class AvatarCacheEntryEvictedEvent extends BaseEvent {



}
