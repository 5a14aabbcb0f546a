/*
 * Queries transaction logs with paging (skip, limit), a from/to range, an optional transaction id
 * and a list of asset ids. _write leads with a fixed command string and then the fields in
 * declaration order. _read drops that first entry and reads the rest in the same order.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessage;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class FetchLogAssetMessage extends AMSBaseMessage {

    private static final String COMMAND = "fetchLogs";

    @Getter
    private int skip;

    /**
     * Stays at 10 entries when the caller sets no limit.
     */
    @Getter
    private int limit = 10;

    @Getter
    private long from;

    @Getter
    private long to;

    @Getter
    private byte[] transactionId;

    @Getter
    private List<byte[]> assetIds = new ArrayList<>();

    @Override
    protected void _write(PuArray puArray) {
        puArray.addFrom(COMMAND);
        puArray.addFrom(skip);
        puArray.addFrom(limit);
        puArray.addFrom(from);
        puArray.addFrom(to);
        puArray.addFrom(transactionId);
        puArray.addFrom(assetIds);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void _read(PuArray puArray) {
        // The command entry is discarded without its value being checked.
        puArray.remove(0);// remove cmd
        skip = puArray.remove(0).getInteger();
        limit = puArray.remove(0).getInteger();
        from = puArray.remove(0).getLong();
        to = puArray.remove(0).getLong();
        transactionId = puArray.remove(0).getRaw();

        PuArray ids = puArray.remove(0).getPuArray();
        // Ids are appended through the getter, so after setAssetIds the ids read here join the
        // caller's list.
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                this.getAssetIds().add(ids.<byte[]>getRaw(i));
            }
        }
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public void setTransactionId(byte[] transactionId) {
        this.transactionId = transactionId;
    }

    public void setAssetIds(List<byte[]> assetIds) {
        this.assetIds = assetIds;
    }
}
