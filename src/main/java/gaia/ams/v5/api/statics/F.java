/*
 * String keys shared across the API, mostly camelCase field names. LogVO uses ID, ASSET_ID,
 * INCREMENT, TIMESTAMP, TRANSACTION_ID, DESCRIPTION, OPENING_BALANCE and CLOSING_BALANCE as the
 * keys of its simple PuObject form. Interface fields are implicitly public static final, so each
 * one is a compile-time constant.
 */
package gaia.ams.v5.api.statics;

public interface F {

	String MESSAGE_ID = "messageId";
	String APPLICATION_ID = "applicationId";
	/**
	 * Snake_case, unlike most keys here. TYPE_ID and TYPE are distinct strings, as are LOG_ID and
	 * LOGID, so picking the wrong one of a pair yields a different key.
	 */
	String TYPE_ID = "type_id";
	String CASSANDRA = "cassandra";
	String TYPE = "type";
	String CONTENT = "content";
	String LOG_ID = "log_id";
	String TIMESTAMP = "timestamp";
	String STATUS = "status";
	String LOGID = "logId";
	String COMMAND = "command";
	String DATA = "data";
	String ID = "id";
	String COMMANDS = "commands";
	String PROCESSOR_BY_MESSAGE_MAP = "processorByMessageMap";
	String MODEL_MAPPING_FILE = "modelMappingFile";
	String RING_BUFFER_SIZE = "ringBufferSize";
	String WORKER_POOL_SIZE = "workerPoolSize";
	String CREATED_TIME = "createdTime";
	String LAST_UPDATED = "lastUpdated";
	String ASSET_ID = "assetId";
	String INCREMENT = "increment";
	String KEY = "key";
	String NAME = "name";
	String BALANCE = "balance";
	String NEW_BALANCE = "newBalance";
	String OPENING_BALANCE = "openingBalance";
	String CLOSING_BALANCE = "closingBalance";
	String ASSET_IDS = "assetIds";
	String OLD_TRANSACTION_BOUNDARY = "oldTransactionBoundary";
	String ACCOUNT_ID = "accountId";
	String SUCCESS = "success";
	String CHANGED_ASSETS = "changedAssets";
	String MESSAGE = "message";
	String STACKTRACE = "stacktrace";
	String ASSETS = "assets";
	String DESCRIPTION = "description";
	String DATABASE_NAME = "databaseName";
	/**
	 * The key string differs from the constant name: both HAZELCAST_MAPSTORE constants resolve to
	 * keys starting with asset, not hazelcast.
	 */
	String HAZELCAST_MAPSTORE_WRITE_DELAY_SECONDS = "assetMapStoreWriteDelaySeconds";
	String HAZELCAST_MAPSTORE_WRITE_BATCH_SIZE = "assetMapStoreWriteBatchSize";
	String RABBITMQ_AMS_PRODUCER = "rabbitmqAMSProducer";
	String ASSET_TYPES = "assetTypes";
	String UUID = "uuid";
	String ERROR = "error";
	String ISSUER = "issuer";
	String TOP = "top";
	String SKIP = "skip";
	String LIMIT = "limit";
	String FROM = "from";
	String TO = "to";
	String TOTAL = "total";
	String TRANSACTION_ID = "transactionId";
	String REASON = "reason";
	String SERVER_ID = "serverId";
	String HOST = "host";
	String PORT = "port";
	String WEBSOCKET_PORT = "webSocketPort";
	String NOTIFICATION = "notification";
	String PRODUCER = "producer";
}
