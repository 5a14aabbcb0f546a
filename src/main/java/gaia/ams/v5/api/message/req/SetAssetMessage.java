/*
 * Carries a transaction id, a description, a reason code and a map from AssetVO to a long amount.
 * It is written and read in the same layout ChangeAssetMessage uses, with hand-written accessors
 * in place of Lombok ones and no generated toString.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;
import com.nhb.common.utils.UUIDUtils;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.vo.AssetVO;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class SetAssetMessage extends AMSBaseMessage {

    private byte[] transactionId;

    private String description;

    /**
     * Stays 0 unless it is set or read from the wire.
     */
    private int reason = 0;

    private final Map<AssetVO, Long> changedAssets = new HashMap<>();

    /**
     * Generates a random UUID, stores its bytes as the transaction id and returns the same array.
     */
    public byte[] autoTransactionId() {
        byte[] transactionId = UUIDUtils.uuidToBytes(UUID.randomUUID());
        this.setTransactionId(transactionId);
        return transactionId;
    }

    @Override
    protected void _write(PuArray puArray) {
        puArray.addFrom(this.getTransactionId());
        puArray.addFrom(this.getDescription());
        puArray.addFrom(this.getReason());
        puArray.addFrom(this.getChangedAssets().size());
        for (Entry<AssetVO, Long> entry : changedAssets.entrySet()) {
            // Each entry becomes a nested key PuArray followed by the amount. HashMap order is
            // unspecified, which _read does not depend on.
            puArray.addFrom(entry.getKey().toPuArray(), entry.getValue());
        }
    }

    @Override
    protected void _read(PuArray puArray) {
        this.setTransactionId(puArray.remove(0).getRaw());
        this.setDescription(puArray.remove(0).getString());
        this.setReason(puArray.remove(0).getInteger());

        int size = puArray.remove(0).getInteger();
        for (int i = 0; i < size; i++) {
            AssetVO vo = new AssetVO();
            // Reads accumulate into the final map without clearing it.
            vo.readPuArray(puArray.remove(0).getPuArray());
            this.changedAssets.put(vo, puArray.remove(0).getLong());
        }
    }

    public byte[] getTransactionId() {
        return transactionId;
    }

    public String getDescription() {
        return description;
    }

    public int getReason() {
        return reason;
    }

    /**
     * Returns the live map, so callers fill it directly before sending.
     */
    public Map<AssetVO, Long> getChangedAssets() {
        return changedAssets;
    }

    public void setTransactionId(byte[] transactionId) {
        this.transactionId = transactionId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
}
