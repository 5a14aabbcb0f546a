/*
 * Base for AMS messages that routes the serializer's read and write calls to protected hooks,
 * empty by default, so subclasses override only the directions they use. The PuArray entry points
 * are final.
 */
package gaia.ams.v5.api.message;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.serializable.impl.BasePuSerializable;

public abstract class AMSBaseMessage extends BasePuSerializable implements AMSMessage {

    @Override
    public final void write(PuArray puArray) {
        _write(puArray);
    }

    @Override
    public final void read(PuArray puArray) {
        _read(puArray);
    }

    @Override
    public void read(PuObjectRO puObject) {
        _read(puObject);
    }

    protected void _write(PuArray puArray) {

    }

    protected void _read(PuArray puArray) {

    }

    protected void _read(PuObjectRO puObject) {

    }
}
