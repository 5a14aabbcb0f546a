/*
 * Eagerly created singleton that registers AMS request and response classes with the named-type
 * serializable factory, each keyed by its simple class name. All registration happens in the
 * private constructor, so the set of known types is fixed once the class loads.
 */
package gaia.ams.v5.api.message;

import com.nhb.common.serializable.impl.DefaultNamedTypeSerializableFactory;

import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.FetchAssetMessage;
import gaia.ams.v5.api.message.req.FetchLogAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchLogAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;

public class AMSSerializableFactory extends DefaultNamedTypeSerializableFactory {

    private static AMSSerializableFactory _instance = new AMSSerializableFactory();

    public static AMSSerializableFactory getInstance() {
        return _instance;
    }

    /**
     * Keying on getSimpleName ties the wire name to the class name: CreateAssetMessage is
     * registered as "CreateAssetMessage". Renaming a class therefore changes what peers must send,
     * and two classes with the same simple name in different packages would share one name.
     */
    private void autoRegisterWithName(Class<? extends AMSMessage> clazz) {
        this.register(clazz.getSimpleName(), clazz);
    }

    private AMSSerializableFactory() {
        autoRegisterWithName(CreateAssetMessage.class);
        autoRegisterWithName(ChangeAssetMessage.class);
        autoRegisterWithName(FetchAssetMessage.class);
        autoRegisterWithName(AssetUpdateMessage.class);
        autoRegisterWithName(GetSumAssetMessage.class);
        autoRegisterWithName(FetchLogAssetMessage.class);

        autoRegisterWithName(CreateAssetMessageResponse.class);
        autoRegisterWithName(ChangeAssetMessageResponse.class);
        autoRegisterWithName(FetchAssetMessageResponse.class);
        // The plain base response is registered too, so a reply carrying only status and message
        // can be decoded without a specific subclass.
        autoRegisterWithName(AMSBaseMessageResponse.class);
        autoRegisterWithName(GetSumAssetMessageResponse.class);
        autoRegisterWithName(FetchLogAssetMessageResponse.class);

        autoRegisterWithName(SetAssetMessage.class);
        autoRegisterWithName(SetAssetMessageResponse.class);

        autoRegisterWithName(GetSumAssetNoCacheMessage.class);
        autoRegisterWithName(GetSumAssetNoCacheMessageResponse.class);
    }
}
