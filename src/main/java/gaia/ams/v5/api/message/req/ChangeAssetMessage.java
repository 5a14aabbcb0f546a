/*
 * Describes a batch of balance changes, where each AssetVO key maps to a long amount, tagged with
 * a transaction id, a description and a reason code. _write lays the fields out in a fixed order
 * and _read removes them from the front of the array in that same order, so the two must change
 * together.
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class ChangeAssetMessage extends AMSBaseMessage {

    @Getter
    private byte[] transactionId;

    @Getter
    private String description;

    @Getter
    private int reason = 0;

    @Getter
    private final Map<AssetVO, Long> changedAssets = new HashMap<>();

    /**
     * Creates a random UUID, stores its bytes as the transaction id and returns them, so the
     * caller keeps the id it sent.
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
            // Each entry takes two slots, the key as a nested PuArray and then the amount, and
            // _read pops them in that pairing.
            puArray.addFrom(entry.getKey().toPuArray(), entry.getValue());
        }
    }

    @Override
    protected void _read(PuArray puArray) {
        this.setTransactionId(puArray.remove(0).getRaw());
        this.setDescription(puArray.remove(0).getString());
        this.setReason(puArray.remove(0).getInteger());

        int size = puArray.remove(0).getInteger();
        // Entries join the existing map, which is never cleared, and an equal AssetVO key replaces
        // the earlier amount.
        for (int i = 0; i < size; i++) {
            AssetVO vo = new AssetVO();
            vo.readPuArray(puArray.remove(0).getPuArray());
            this.changedAssets.put(vo, puArray.remove(0).getLong());
        }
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
