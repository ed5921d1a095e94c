package com.sap.jms.configuration;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.lib.util.HashMapIntObject;

import javax.jms.JMSException;
import javax.management.NotificationBroadcaster;

/**
 * Interface defining the contract of the service configuration management bean,
 * which is managed bean containg configuration informations for particular service.
 *
 */
public interface JMSServerInstanceMBean extends Configurable, NotificationBroadcaster {

	/**
	 * Values for getStartupMode and setStartupMode; any other byte is neither mode.
	 */
	byte STARTUP_ALWAYS = 0;
	
	byte STARTUP_MANUAL = 1;
		
	/**
	 * Property name strings. They don't map one to one onto accessor names: PROP_CLUSTERED and
	 * PROP_STARTED keep the "is" prefix, and PROP_AGENT_THREAD_COUNT is "agentThreadCount" while
	 * the accessors say AgentsThreadCount. Take keys from these constants; don't derive them from
	 * method names.
	 */
	String PROP_INSTANCE_NAME = "instanceName";

	/**
	 * The ID under this key is a byte (see getInstanceID), so it ranges from -128 to 127.
	 */
	String PROP_INSTANCE_ID = "instanceID";

	/**
	 * A long byte count covering all persistent destinations together, not each one.
	 */
	String PROP_MAX_TOTAL_DEST_BYTES = "maxTotalDestinationBytes";

	String PROP_CLUSTERED = "isClustered";

	String PROP_STARTED = "isStarted";

	String PROP_STARTUP_MODE = "startupMode";

	String PROP_DESTINATION_ID = "destinationID";
	
	String PROP_TEMPORARY_DESTINATION_ID = "temporaryDestinationID";

	String PROP_AGENT_THREAD_COUNT = "agentThreadCount";

	/**
	 * The value is in milliseconds, like PROP_MESSAGE_EXPIRATION_DELTA below.
	 */
	String PROP_CLEAN_UP_SERVICE_SLEEP_INTERVAL = "cleanUpServiceSleepInterval";

	String PROP_MESSAGE_EXPIRATION_DELTA = "messageExpirationDelta";

	String PROP_CLIENT_MEMORY_SIZE = "clientMemorySize";

	String PROP_CLIENT_CONSUMER_BUFFER = "clientConsumerBuffer";

	String PROP_COUNT_LIMIT_IN_MASTER_QUEUE = "countLimitInMasterQueue";

	String PROP_SIZE_LIMIT_IN_MASTER_QUEUE = "sizeLimitInMasterQueue";

	String PROP_FETCH_SIZE_ON_STARTUP_IN_MASTER_QUEUE = "fetchSizeOnStartupInMasterQueue";

	String PROP_MAX_FETCH_SIZE_IN_MASTER_QUEUE = "maxFetchSizeInMasterQueue";

	String PROP_TRANSACTION_STORE_PATH = "transactionStorePath";

	/**
	 * Ten threads for the server agent unless configured otherwise.
	 */
	int DEFAULT_AGENTS_THREAD_COUNT = 10;

	/**
	 * 60 * 1000L = 60000 ms, one minute between clean-up runs. The L makes the product a long,
	 * matching the long accessors.
	 */
	long DEFAULT_CLEAN_UP_SERVICE_SLEEP_INTERVAL = 60 * 1000L;

	/**
	 * 10 * 60 * 1000L = 600000 ms: an expired message is kept ten more minutes before clean-up may
	 * drop it.
	 */
	long DEFAULT_MESSAGE_EXPIRATION_DELTA = 10 * 60 * 1000L;

	/**
	 * 10 * 1024 * 1024 = 10485760 bytes (10 MiB), well inside int range.
	 */
	int DEFAULT_CLIENT_MEMORY_SIZE = 10 * 1024 * 1024;

	/**
	 * 100 * 1024 = 102400 bytes (100 KiB) for a consumer's message buffer.
	 */
	int DEFAULT_CLIENT_CONSUMER_BUFFER = 100 * 1024;

	/**
	 * A message count, not bytes; its byte counterpart is DEFAULT_SIZE_LIMIT_IN_MASTER_QUEUE.
	 */
	int DEFAULT_COUNT_LIMIT_IN_MASTER_QUEUE = 32000;

	/**
	 * 1024 * 1024 = 1048576 bytes (1 MiB) for all messages in the master queue together.
	 */
	int DEFAULT_SIZE_LIMIT_IN_MASTER_QUEUE = 1024 * 1024;

	/**
	 * 4 * 1024 = 4096 messages fetched on startup, four times the 1024 of each later fetch.
	 */
	int DEFAULT_FETCH_SIZE_ON_STARTUP_IN_MASTER_QUEUE = 4 * 1024;

	/**
	 * 1 * 1024 = 1024 messages per consecutive fetch after startup.
	 */
	int DEFAULT_MAX_FETCH_SIZE_IN_MASTER_QUEUE = 1 * 1024;

	/**
	 * Not a compile-time constant. It is read from the system property once, when the interface is
	 * initialized, so later changes to user.home don't reach it. It is null if the property is
	 * unset.
	 */
	String DEFAULT_TRANSACTION_STORE_PATH = System.getProperty("user.home");
	
	/**
	 * Interface fields are implicitly static and final, so "public" adds nothing. The dollar signs
	 * are literal characters of the name.
	 */
	public String QUEUE_TEMPLATE_NAME = "$$$SAPTMPQUEUETEMPLATE$$$";
	
	public String TOPIC_TEMPLATE_NAME = "$$$SAPTMPTOPICTEMPLATE$$$";
	
	
	/**
	 * @return
	 * Return an attribute telling if service is started or stopped.
	 */
	boolean isStarted() throws JMSException;

	/**
	 * @param isStarted
	 * Sets an attribute telling if service is started or stopped.
	 */
	void setStarted(boolean isStarted) throws JMSException;

	/**
	 * @return startup mode (STARTUP_ALWAYS or STARTUP_MANUAL)
	 */
	byte getStartupMode() throws JMSException;

	/**
	 * @param startupMode startup mode (STARTUP_ALWAYS or STARTUP_MANUAL)
	 */
	void setStartupMode(byte startupMode) throws JMSException;
	
	
	/**
	 * Returns instance name
	 * @return Server instance name
	 */
	String getInstanceName() throws JMSException;
	
	/**
	 * Returns instance identificator
	 * @return Server instance identificator
	 */
	byte getInstanceID() throws JMSException;

	/**
	 * Gets maximum memory size in bytes, which can be occupied by persistent
	 * messages for all destinations together.
	 *
	 * @return maximum memory size for all persistent destinations
	 */
	long getMaxTotalDestinationBytes() throws JMSException;

	/**
	 * @param maxTotalDestinationBytes maximum memory size for all persistent destinations
	 */
	void setMaxTotalDestinationBytes(long maxTotalDestinationBytes) throws JMSException;

	/**
	 * Returns destination defined in this service.
	 * @param name destination name
	 * @return managed bean for the destination
	 */
	DestinationMBean getDestination(String name) throws JMSException;

	/**
	 * Returns all names of the destinations, which are defined in this service.
	 * @return destination names
	 */
	String[] getDestinationNames() throws JMSException;

	/**
	 * Return all names of the queues, which are defined in this service.
	 * @return queue names
	 */
	String[] getQueueNames() throws JMSException;

	/**
	 * Return all names of the topics, which are defined in this service.
	 * @return topic names
	 */
	String[] getTopicNames() throws JMSException;

	/**
	 * @return queue names keyed by queue id
	 */
	HashMapIntObject getQueueNamesById() throws JMSException;

	/**
	 * @return topic names keyed by topic id
	 */
	HashMapIntObject getTopicNamesById() throws JMSException;

	/**
	 * Returns all IDs of all destinations, which are defined in this service.
	 * @return destination IDs
	 */
	int[] getDestinationIDs() throws JMSException;

	/**
	 * Returns all IDs of all queues, which are defined in this service.
	 * @return queue IDs
	 */
	int[] getQueueIDs() throws JMSException;

	/**
	 * Returns all IDs of all topics, which are defined in this service.
	 * @return topic IDs
	 */
	int[] getTopicIDs() throws JMSException;

	/**
	 * Removes destination from this services.
	 * @param name name of the destination to be removed
	 */
	void removeDestination(String name) throws JMSException;

	/**
	 * Creates a queue.
	 * @param name queue name
	 * @param temporary true for a temporary queue
	 * @return queue managed bean
	 */
	QueueMBean createQueue(String name, boolean temporary) throws JMSException;

	/**
	 * Creates a topic.
	 * @param name topic name
	 * @param temporary true for a temporary topic
	 * @return topic managed bean
	 */
	TopicMBean createTopic(String name, boolean temporary) throws JMSException;

	/**
	 * Return all durable subscriptions, which are defined for the topics within this
	 * server instance.
	 * @return durable subscriptions
	 */
	DurableSubscriptionMBean[] getDurableSubscriptions() throws JMSException;

	/**
	 * Returns durable subscriber for this uniqueName.
	 * @param uniqueName unique name of the subscriber
	 * @return durable subscriber
	 */
	DurableSubscriptionMBean getDurableSubscription(String uniqueName) throws JMSException;

	/**
	 * Unregister this durable subscriber (uniqueName).
	 * @param uniqueName unique name of the subscriber
	 */
	void unregisterDurableSubscription(String uniqueName) throws JMSException;
	
	/**
	 * Takes the client ID and subscriber ID separately, where the other durable-subscription
	 * methods take one unique name.
	 */
	String checkTheRestForDurableSubscriber(String clientID, String subscriberID) throws JMSException;

	/**
	 * Sets the count of threads from thread pool used by server agent.
	 * @param agentsThreadCount count of available threads
	 */
	void setAgentsThreadCount(int agentsThreadCount) throws JMSException;

	/**
	 * Gets the count of threads from thread pool used by server agent.
	 * @return count of available threads
	 */
	int getAgentsThreadCount() throws JMSException;

	/**
	 * Sets the interval for which the clean up service will sleep before next
	 * memory clean up.
	 * @param milis sleep interval in miliseconds
	 */
	void setCleanUpServiceSleepInterval(long milis) throws JMSException;

	/**
	 * Gets the interval for which the clean up service will sleep before next
	 * memory clean up.
	 * @return sleep interval in miliseconds
	 */
	long getCleanUpServiceSleepInterval() throws JMSException;

	/**
	 * Sets the interval after message expire time, for which the clean up
	 * service will keep the message in the system.
	 * @param milis expiration delta interval in miliseconds
	 */
	void setMessageExpirationDelta(long milis) throws JMSException;

	/**
	 * Gets the interval after message expire time, for which the clean up
	 * service will keep the message in the system.
	 * @return expiration delta interval in milliseconds
	 */
	long getMessageExpirationDelta() throws JMSException;

	/**
	 * Sets memory size to which destinations at the client side will try not
	 * to exceed.
	 * @param sizeInBytes memory size in bytes
	 */
	void setClientMemorySize(int sizeInBytes) throws JMSException;

	/**
	 * Gets memory size to which destinations at the client side will try not
	 * to exceed.
	 * @return memory size in bytes
	 */
	int getClientMemorySize() throws JMSException;

	/**
	 * Tells message consumer of what size to be the buffer holding consumers
	 * messages.
	 * @param sizeInBytes buffer size in bytes
	 */
	void setClientConsumerBuffer(int sizeInBytes) throws JMSException;

	/**
	 * Sets limit of messages in master queue. Master queue is the queue
	 * consuming messages from all destinations.
	 * @param messCount limit of messages in master queue
	 */
	void setCountLimitInMasterQueue(int messCount) throws JMSException;

	/**
	 * Gets the limit of messages in master queue. Master queue is the queue
	 * consuming messages from all destinations.
	 * @return limit of messages in master queue
	 */
	int getCountLimitInMasterQueue() throws JMSException;

	/**
	 * Sets limit of memory size of all messages in master queue. Master queue
	 * is the queue consuming messages from all destinations.
	 * @param sizeInBytes limit of memory messages size in bytes
	 */
	void setSizeLimitInMasterQueue(int sizeInBytes) throws JMSException;

	/**
	 * Gets the limit of messages size in master queue. Master queue is the
	 * queue consuming messages from all destinations.
	 * @return limit of messages memory size in bytes
	 */
	int getSizeLimitInMasterQueue() throws JMSException;

	/**
	 * Sets fetch size on startup in master queue. Master queue is the queue
	 * consuming messages from all destinations.
	 * @param messCount limit of messages for fetch
	 */
	void setFetchSizeOnStartupInMasterQueue(int messCount) throws JMSException;

	/**
	 * Gets the fetch size on startup in master queue. Master queue is the
	 * queue consuming messages from all destinations.
	 * @return limit of messages for fetch
	 */
	int getFetchSizeOnStartupInMasterQueue() throws JMSException;

	/**
	 * Sets maximum fetch size of consecutive fetch events in master queue. Master queue is the
	 * queue consuming messages from all destinations.
	 * @param messCount maximum count of messages in consecutive fetch event
	 */
	void setMaxFetchSizeInMasterQueue(int messCount) throws JMSException;

	/**
	 * Gets maximum fetch size of consecutive fetch events in master queue. Master queue is the
	 * queue consuming messages from all destinations.
	 * @return maximum fetch size of consecutive fetch events in master queue
	 */
	int getMaxFetchSizeInMasterQueue() throws JMSException;

	/**
	 * Sets the path on where transaction will be store (backup).
	 * @param transactionStorePath store path
	 */
	void setTransactionStorePath(String transactionStorePath) throws JMSException;

	/**
	 * Gets the path on where transaction will be store (backup).
	 * @return store path for storing transaction
	 */
	String getTransactionStorePath() throws JMSException;
	
	/**
	 * Tells temporary user security configuration for specified service instance.
	 * @return Configuration object
	 */
	Configuration getSecurityInfoConfiguration() throws JMSException;
	
	/**
	 * Counterpart of rollbackSecurityInfoConfiguration below. Both follow
	 * getSecurityInfoConfiguration, whose Configuration is described as temporary.
	 */
	void commitSecurityInfoConfiguration() throws JMSException;
	
	void rollbackSecurityInfoConfiguration() throws JMSException;
	
	/**
	 * Registers new connection factory under the JNDI name <code>cfName</code>.
	 *
	 * @param cfName connection factory name
	 * @param contentType connection factory type
	 * @param userName user of connections opened without a user name
	 * @return The management bean of created connection factory
	 */
	ConnectionFactoryMBean createConnectionFactory(String cfName, byte contentType, String userName) throws JMSException;

	/**
	 *
	 * @param cfName cfName
	 */
	void removeConnectionFactory(String cfName) throws JMSException;

	/**
	 * @param cfName cfName
	 * @return cf managed bean
	 */
	ConnectionFactoryMBean getConnectionFactory(String cfName) throws JMSException;

	/**
	 * @return array of conenction factories names
	 */
	String[] getConnectionFactories() throws JMSException;

	/**
	 * Sets the value of a service property by name.
	 */
	void setProperty(String propertyName, Object value) throws JMSException;

	/**
	 * @return unique subscriber ID in the service scope.
	 */
	int getUniqueSubscriberID() throws JMSException;
}
