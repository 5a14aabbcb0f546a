/*
 * Response base that puts status and message at the front of the array, then lets subclasses
 * append their own fields through __write and __read.
 */
package gaia.ams.v5.api.message;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuObject;

import gaia.ams.v5.api.statics.Status;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class AMSBaseMessageResponse extends AMSBaseMessage implements AMSMessageResponse {

    private Status status;
    private String message;

    @Override
    protected final void _write(PuArray puArray) {
        // A null status is sent as OK's code, so a response whose status was never set reads back
        // as OK.
        puArray.addFrom(getStatus() == null ? Status.OK.getCode()
                : getStatus().getCode());
        puArray.addFrom(getMessage());
        __write(puArray);
    }

    @Override
    protected final void _read(PuArray puArray) {
        // Fields are removed from index 0, so reading must follow exactly the write order: status
        // code, message, then subclass fields.
        setStatus(Status.fromCode(puArray.remove(0).getInteger()));
        setMessage(puArray.remove(0).getString());
        __read(puArray);
    }

    protected void __write(PuArray puArray) {}

    protected void __read(PuArray puArray) {}

    @Override
    public PuElement toPuElement() {
        return PuObject.fromObject(this);
    }

    public AMSBaseMessageResponse(Status status) {
        this.status = status;
    }
}
