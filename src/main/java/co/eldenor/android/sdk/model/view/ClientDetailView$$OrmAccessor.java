/*
 * Supplies ClientDetailViewAccess with the fixed metadata for client_details_view: LINK and FULL
 * column arrays, a default sort clause and the view name. All of these are constants matching the
 * @Entity and column names on ClientDetailView.ClientDetailViewFields. The Context goes straight
 * to the parent constructor.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ClientDetailViewAccess;

import java.util.HashMap;
import java.util.Map;

public class ClientDetailView$$OrmAccessor extends ClientDetailViewAccess {
    /**
     * Create an instance of {@link co.eldenor.android.sdk.dao.view.ClientDetailViewAccess}.
     *
     * @param context The context.
     */
    public ClientDetailView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[]{
                "_id",
                "created_at",
                "updated_at",
                "oid"
        });
        // FULL adds the 11 client columns after the four LINK ones, 15 names in all, in the order
        // of the constants.
        projections.put(ProjectionKind.FULL, new String[]{
                "_id",
                "created_at",
                "updated_at",
                "oid",
                "owner_id",
                "device_id",
                "name",
                "signed_in",
                "synced_at",
                "platform_name",
                "platform_version",
                "app_package",
                "app_version",
                "device_model",
                "device_removed"
        });
        return projections;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSortOrder() {
        // The most recently synced clients come first. In SQLite a NULL synced_at sorts lowest, so
        // rows never synced end the list.
        return "synced_at DESC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "client_details_view";
    }
}
