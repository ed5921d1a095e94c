package com.sap.jms.server.destinationcontainer.service.impl;

import com.sap.engine.lib.util.ConcurrentHashMapIntInt;
import com.sap.engine.lib.util.HashMapIntInt;
import com.sap.engine.lib.util.HashMapIntObject;
import com.sap.engine.services.timeout.TimeoutListener;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.jms.configuration.DestinationMBean;
import com.sap.jms.configuration.DurableSubscriptionMBean;
import com.sap.jms.configuration.JMSServerInstanceMBean;
import com.sap.jms.configuration.JMSServiceMBean;
import com.sap.jms.configuration.QueueMBean;
import com.sap.jms.configuration.TopicMBean;
import com.sap.jms.server.destinationcontainer.agent.Agent;
import com.sap.jms.server.destinationcontainer.context.ConsumersContext;
import com.sap.jms.server.destinationcontainer.messagequeue.ClientView;
import com.sap.jms.server.destinationcontainer.messagequeue.impl.pubsub.TopicConsumerViewImpl;
import com.sap.jms.server.destinationcontainer.service.AgentRegistryService;
import com.sap.jms.server.destinationcontainer.service.CleanUpService;
import com.sap.jms.server.service.LogService;
import com.sap.jms.server.service.PersistencyService;

import javax.jms.JMSException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Periodic maintenance driven by the timeout manager. The first run after start() cleans up this
 * node's destinations after a restart. Later runs delete expired and acknowledged messages and
 * destinations scheduled for deletion.
 */
public class CleanUpServiceImpl 
  implements CleanUpService, TimeoutListener, NotificationListener {

  private static final int PRIORITIES_COUNT = 10;
  private static final long DEFAULT_SLEEP_INTERVAL = 300000; // default CleanUp interval in milliseconds   
  private static final long DEFAULT_EXPIRATION_DELTA = 60000; // default expiration delta in milliseconds
  private LogService m_log_service;
  private PersistencyService m_persistency_service = null;
  private AgentRegistryService m_agent_registry = null;
  private TimeoutManager m_timeout_service = null;
  private JMSServerInstanceMBean m_instance_info = null;
  private JMSServiceMBean m_service_info = null;
  private long m_interval = DEFAULT_SLEEP_INTERVAL; // CleanUp interval
  private long m_expiration_delta = DEFAULT_EXPIRATION_DELTA;
  private boolean isStopped = true;
  private int nodeID = 0;
  private boolean isFirstTime = false;

  /**
   * Map of topics which have consumers. This map is traversed each time the CleanUp service is run in order to free
   * message storage of unused topic contents.
   */
  private HashMapIntInt m_used_topics = new HashMapIntInt();
  /**
   * Whether this CleanUp service is linked with one or more queues.
   */
  private boolean m_has_queue = false;
  /**
   * Number of queues (queue agents) counted for this CleanUp service instance.
   */
  private int m_number_queues = 0;

  private Object m_queue_lock = new Object();

  private ConcurrentHashMapIntInt m_scheduled_delete = new ConcurrentHashMapIntInt();

  private static boolean danglingDeleted = false;
  
  /**
   * Just a constructor.
   * 
   * @param timeout_service
   *          the TimeoutService
   */
  public CleanUpServiceImpl(int nodeID, AgentRegistryService agent_registry, PersistencyService persistency_service,
      TimeoutManager timeout_service, JMSServerInstanceMBean instance_info, JMSServiceMBean service_info,
      LogService log_service) {
    this.nodeID = nodeID;
    m_agent_registry = agent_registry;
    m_persistency_service = persistency_service;
    m_timeout_service = timeout_service;
    m_instance_info = instance_info;
    m_service_info = service_info;
    m_log_service = log_service;
    initInfo();
  }

  /**
   * If a getter throws, the defaults are kept from that point on. For example, if the interval is
   * read but the delta fails, the delta stays 60000 ms.
   */
  private void initInfo() {
    try {
      m_interval = m_instance_info.getCleanUpServiceSleepInterval();
      m_expiration_delta = m_instance_info.getMessageExpirationDelta();
    } catch (JMSException e) {
      m_log_service.exception("server.destinationcontainer.service.impl.CleanUpService.initInfo()", e);
    }
  }

  public CleanUpServiceImpl(PersistencyService persistency_service) {
    m_persistency_service = persistency_service;
  }

  /**
   * CleanUp service start routine. Repeating timeout is registered.
   * 
   */
  public synchronized void start() {
    if (!isStopped) {
      return;
    }
    isFirstTime = true;
    isStopped = false;
    // Fires almost at once so the restart cleanup runs right after start(). timeout() then
    // re-registers with m_interval.
    registerTimeOut(1, 0);
    m_instance_info.addNotificationListener(this, null, null);
  }

  /**
   * CleanUp service stop routine. Repeating timeout is unregistered.
   * 
   */
  public synchronized void stop() {
    if (isStopped) {
      return;
    }
    // Scheduled deletions are flushed before the tracking state below is reset.
    suspend();
    isStopped = true;
    try {
      m_instance_info.removeNotificationListener(this);
    } catch (ListenerNotFoundException e) {
      m_log_service.exception("server.destinationcontainer.service.impl.CleanUpService.stop()", e);
    }
    try {
      deleteScheduledDestinations();
    } catch (JMSException e) {
      m_log_service.exception("server.destinationcontainer.service.impl.CleanUpService.stop()", e);
    }
    // Queue and topic tracking are reset, so the counts start from zero after the next start().
    // The topic map is cleared under its lock, as a run still in progress may be using it.
    synchronized (m_used_topics) {
      m_used_topics.clear();
    }
    // clear here queue counter.
    m_has_queue = false;
    m_number_queues = 0;
  }

  /**
   * Sets CleanUp service maintenance shedule.
   * 
   * @param interval
   *          Cleanup Interval in milliseconds
   */
  public synchronized void setMaintenanceShedule(long interval) {
    // The new interval takes effect when resume() re-registers at the end of the current run.
    m_interval = interval;
  }

  /**
   * CleanUp service time out event handler.
   * 
   */
  public void timeout() {
    // Unregistering before the work means a slow run cannot overlap the next tick. When stopped,
    // before or during the run, no further ticks are scheduled.
    suspend();
    if (isStopped) {
      return;
    }

    m_log_service.info("server.destinationcontainer.service.impl.CleanUpServiceImpl", "CleanUpService was started");

    try {
      if (isFirstTime) {
        isFirstTime = false;
        deleteFromDestinationsOnRestart();
      } else {
        cleanup();
      }
    } catch (Exception e) {
      m_log_service.exception("server.destinationcontainer.service.impl.CleanUpService.cleanup()", e);
    }

    // Reached even after a failed run, because exceptions are caught above.
    resume();
  }

  /**
   * CleanUp service check routine.
   * 
   * 
   * @return check status
   */
  public boolean check() {
    return true;
  }

  /**
   * CleanUp cleanup routine.
   * 
   */
  public void cleanup() throws JMSException {

    m_log_service.path("server.destinationcontainer.service.impl.CleanUpService.cleanup()", "Starting CleanUp service ...");

    if (m_has_queue) {
      disposeOfDestinationQueues(false);
    }

    // The queue flag is cleared only here, once every queue agent has been removed. Queues
    // therefore get one more sweep after the last one goes.
    synchronized (m_queue_lock) {
      if (m_has_queue && m_number_queues == 0) {
        m_has_queue = false;
      }
    }

    if (!m_scheduled_delete.isEmpty()) {
      deleteScheduledDestinations();
    }

    // When topics are tracked, queues are swept exactly once per run: above if the flag is set,
    // below if it is not.
    int[] ids = m_used_topics.getAllKeys();
    if (ids.length == 0) {
      if (m_has_queue) {
        m_persistency_service.deleteExpiredMessagesFromTopics(getExpirationTime());
      }
      return;
    } else {
      if (!m_has_queue) {
        disposeOfDestinationQueues(false);
      }
    }

    // Topics for which no counters can be found are left out of the map.
    HashMapIntObject ackDestinations = new HashMapIntObject(ids.length);
    int destinationID = 0;
    long[] minLastAckPCounters = null;
    for (int i = 0; i < ids.length; i++) {
      destinationID = ids[i];
      minLastAckPCounters = getMinPcountersForDestination(destinationID);
      if (minLastAckPCounters != null) {
        ackDestinations.put(destinationID, minLastAckPCounters);
      }
    }
    m_persistency_service.deleteExpiredAndAcknowledgedMessagesFromTopics(getExpirationTime(), ackDestinations);
  }

  /*
   * Get minPCounters either from agent, or from DB.
   */
  private long[] getMinPcountersForDestination(int destinationID) throws JMSException {
    long[] agentPCounters = getMinAckPCountersFromAgent(destinationID);
    if (agentPCounters != null) {
      return agentPCounters;
    }

    long[] minPCountersDurable = m_persistency_service.getMinAckPCountersDurable(destinationID);
    long[] pCounters = null;
    if (minPCountersDurable != null) {
      pCounters = minPCountersDurable;
    } else {
      pCounters = m_persistency_service.getMaxPCountersFromTopic(destinationID);
    }

    // addTopic takes the same lock, so the agent is checked again here. An agent registered during
    // the database reads is seen, and the topic leaves tracking only if no agent exists.
    synchronized (m_used_topics) {
      agentPCounters = getMinAckPCountersFromAgent(destinationID);
      if (agentPCounters != null) {
        return agentPCounters;
      }
      if (m_agent_registry.getAgent(destinationID) == null) {
        m_used_topics.remove(destinationID);
      }
      return pCounters;
    }
  }

  /*
   * Get minPCounters from agent.
   */
  private long[] getMinAckPCountersFromAgent(int destinationID) throws JMSException {
    // Returns null when no agent is registered for the id.
    Agent agent = m_agent_registry.getAgent(destinationID);
    if (agent != null) {
      return getMinPcountersForDestination(destinationID, agent.getConsumerContexts());
    }
    return null;
  }

  /**
   * Disposes of content of destination queues expired messages.
   * 
   * @throws JMSException
   */
  public void disposeOfDestinationQueues(boolean move) throws JMSException {
    long expiration_time = getExpirationTime();
    m_persistency_service.deleteExpiredAndAcknowledgedMessagesFromQueues(expiration_time);
  }

  public void addQueue() {
    synchronized (m_queue_lock) {
      if (!m_has_queue) {
        m_has_queue = true;
      }
      // Counts every registration, including those made after the flag is already set.
      m_number_queues++;
    }
  }

  public void removeQueue() {
    synchronized (m_queue_lock) {
      m_number_queues--;
      // Clamped so that extra removals cannot drive the count below zero.
      if (m_number_queues < 0) {
        m_number_queues = 0;
      }
    }
  }

  public void addTopic(int destination_id) {
    synchronized (m_used_topics) {
      // The value only marks presence, so adding the same id twice is harmless.
      m_used_topics.put(destination_id, 1);
    }
  }

  // SUSPEND & RESUME
  private void suspend() {
    m_timeout_service.unregisterTimeoutListener(this);
  }

  private synchronized void resume() {
    // A run that ends after stop() schedules no further ticks.
    if (!isStopped) {
      registerTimeOut(m_interval, m_interval);
    }
  }

  private void registerTimeOut(long delay, long repeat) {
    m_timeout_service.registerTimeoutListener(this, delay, repeat); // NOTE ! repeating
  }

  /**
   * Returns lowest acknowledged priority counter for specified destination. The method looks for minimal acknowledged
   * priority counter values for both non durable and durable subscribers.
   * 
   * @param destinationID
   *          id of the destination to process
   * @param consumerContexts
   *          consumer contexts of the destination's agent
   * @return array containing the minimal acknowledged priority counter values for specified destination
   * @throws JMSException
   *           thrown if unexpected error occurs
   */
  private long[] getMinPcountersForDestination(int destinationID, Object[] consumerContexts) throws JMSException {
    // Result is the per-priority minimum over non-durable consumers and durable subscriptions.
    // Example: [5,9,...] and [7,3,...] give [5,3,...]. With no consumers, the durable result is
    // returned alone and may be null.
    long[] minPCounters = null;
    long[] minPCountersNonDurable = null;
    long[] minPCountersDurable = null;

    minPCountersNonDurable = getMinPCountersNonDurable(consumerContexts);

    minPCountersDurable = m_persistency_service.getMinAckPCountersDurable(destinationID);

    if (minPCountersNonDurable == null) {
      minPCounters = minPCountersDurable;
    } else {
      calculateMinPCounters(minPCountersNonDurable, minPCountersDurable);
      minPCounters = minPCountersNonDurable;
    }

    return minPCounters;
  }

  /**
   * Returns minimal acknowledged priority counters for non-durable subscribers of specified destination.
   * 
   * @param consumerContexts
   *          consumer contexts of the destination to process
   * @return array having minimal acknowledged priority counter values, or null if there are no consumers
   * @throws JMSException
   *           thrown if unexepected error occurs
   */
  private long[] getMinPCountersNonDurable(Object[] consumerContexts) throws JMSException {
    long minLastAckPCounters[] = null;

    // Expects each view to be a TopicConsumerViewImpl whose array holds at least PRIORITIES_COUNT
    // entries.
    if (consumerContexts.length > 0) {

      ConsumersContext consumersContext = (ConsumersContext) consumerContexts[0];
      ClientView view = consumersContext.getConsumerView();
      long[] currentLastAckPCounters = ((TopicConsumerViewImpl) view).getLastAckPCounters();

      minLastAckPCounters = new long[PRIORITIES_COUNT];
      // The copy is taken under the array's own monitor, and the live array is never modified
      // here.
      synchronized (currentLastAckPCounters) {
        System.arraycopy(currentLastAckPCounters, 0, minLastAckPCounters, 0, PRIORITIES_COUNT);
      }
      for (int i = 1; i < consumerContexts.length; i++) {
        consumersContext = (ConsumersContext) consumerContexts[i];
        view = consumersContext.getConsumerView();
        currentLastAckPCounters = ((TopicConsumerViewImpl) view).getLastAckPCounters();
        synchronized (currentLastAckPCounters) {
          calculateMinPCounters(minLastAckPCounters, currentLastAckPCounters);
        }
      }
    }

    return minLastAckPCounters;
  }

  /**
   * Lowers the min pcounters in place to the new pcounters where those are smaller.
   * 
   * @param minPCounters
   *          old min pcounters, updated in place
   * @param newPCounters
   *          current max pcounters
   */
  private void calculateMinPCounters(long[] minPCounters, long[] newPCounters) {
    // A null side or a length mismatch leaves minPCounters unchanged.
    if (minPCounters == null || newPCounters == null || minPCounters.length != newPCounters.length) {
      return;
    }

    for (int i = 0; i < PRIORITIES_COUNT; i++) {
      if (minPCounters[i] > newPCounters[i]) {
        minPCounters[i] = newPCounters[i];
      }
    }
  }

  private synchronized long getExpirationTime() {
    // The cutoff lies m_expiration_delta ms in the past. With now = 1,000,000 and the default
    // delta of 60000, the cutoff is 940,000.
    return System.currentTimeMillis() - m_expiration_delta;
  }

  /**
   * Only destinations whose current node is this node are touched. Temporary ones are removed from
   * the database and the configuration, and persistent ones lose their stored messages. A failure
   * on one destination is logged and the loop continues.
   */
  private void deleteFromDestinationsOnRestart() {

    try {

      String[] queues = m_instance_info.getQueueNames();
      String[] topics = m_instance_info.getTopicNames();
      /*
       * Only destinations whose current node is this node are cleaned up.
       */
      for (int i = 0; i < queues.length; i++) {
        try {
          QueueMBean queue = (QueueMBean) m_instance_info.getDestination(queues[i]);
          if (queue.getCurrentNodeID() == nodeID) {
            if (queue.isTemporary()) {
              deleteDestinationFromDB(queue.getID());
              m_instance_info.removeDestination(queues[i]);
            } else {
              // Delete msgs for a non-temporary queue.
              m_persistency_service.deleteMessagesFromQueueOnRestart(queue.getID());
            }
          }
        } catch (JMSException e) {
          m_log_service.exception("server.destinationcontainer.service.impl.CleanUpService.deleteFromDestinationsOnRestart()", e);
        }
      }
      for (int i = 0; i < topics.length; i++) {
        try {
          TopicMBean topic = (TopicMBean) m_instance_info.getDestination(topics[i]);
          if (topic.getCurrentNodeID() == nodeID) {
            if (topic.isTemporary()) {
              // Durable subscriptions are removed before the topic itself.
              deleteDurableSubscriptions(topic);
              // Delete topic in the DB and in the admin model.
              deleteDestinationFromDB(topic.getID());
              m_instance_info.removeDestination(topics[i]);
            } else {
              m_persistency_service.deleteMessagesFromTopicOnRestart(topic.getID());
            }
          }
        } catch (JMSException e) {
          m_log_service.exception("server.destinationcontainer.service.impl.CleanUpService.deleteFromDestinationsOnRestart()", e);
        }
      }
      deleteDanglingMessages();      
    } catch (JMSException e) {
      m_log_service.exception("server.destinationcontainer.service.impl.CleanUpService.deleteTemporaryDestinationsOnRestart()", e);
    }

  }
  
  private void deleteDanglingMessages() throws JMSException {
    // Locks on the Class object, so all instances share one lock.
    // danglingDeleted is static, so the sweep runs at most once per loaded class, even across
    // restarts of the service.
    synchronized (CleanUpServiceImpl.class) {
      
      if( danglingDeleted ) return;
      HashMapIntInt cfgDst = new HashMapIntInt();
      HashMapIntInt cfgSubscr = new HashMapIntInt();
      boolean subscrIDsRead = true;
      
      int[] dstIDs = m_persistency_service.getDestinationIDs();
      int[] subscrIDs = m_persistency_service.getSubscriptionIDs();     
      
      // Configured ids are gathered from every server instance, so a destination owned by another
      // node is never treated as dangling.
      JMSServerInstanceMBean[] instances = m_service_info.getServerInstances();      
      for(int i=0;i<instances.length;i++) {
        int[] queues = instances[i].getQueueNamesById().getAllKeys();
        for(int j=0;j<queues.length;j++) {
          cfgDst.put(queues[j], 1);
        }
        int[] topics = instances[i].getTopicNamesById().getAllKeys();
        for(int j=0;j<topics.length;j++) {
          cfgDst.put(topics[j], 1);
        }
        DurableSubscriptionMBean[] subscrs = instances[i].getDurableSubscriptions();
        for(int j=0;j<subscrs.length;j++) {
          try {
            cfgSubscr.put(subscrs[j].getSubscriptionID(), 1);
          } catch (JMSException e) {
            // A configured subscription whose id cannot be read may own any stored subscriber, so
            // none is deleted below.
            subscrIDsRead = false;
          }
        }
      }
      
      for(int i=0;i<dstIDs.length;i++) {
        if(! cfgDst.containsKey(dstIDs[i])) {
          m_persistency_service.deleteDestination(dstIDs[i]);
        }
      }
      
      // Skipped when a configured subscription's id could not be read above.
      for(int i=0;subscrIDsRead && i<subscrIDs.length;i++) {
        if(! cfgSubscr.containsKey(subscrIDs[i])) {
          m_persistency_service.deleteDurableTopicSubscriber(subscrIDs[i]);
        }
      }  
      
      // Set only after both sweeps complete. An exception or a skipped subscriber sweep leaves it
      // false, so a later start() tries again.
      danglingDeleted = subscrIDsRead;
    }
  }  

  public void deleteDestination(int destination_id) throws JMSException {
    // The id is queued and deleted from the database on the next cleanup run or in stop().
    // Scheduling the same id twice keeps a single entry.
    m_scheduled_delete.put(destination_id, 0);
  }

  /**
   * For topics, durable subscriptions are deleted at once and only the destination itself is
   * deferred.
   */
  public void deleteDestination(DestinationMBean info) throws JMSException {
    if (info instanceof TopicMBean) {
      deleteDurableSubscriptions((TopicMBean) info);
    }
    deleteDestination(info.getID());
  }

  private void deleteScheduledDestinations() throws JMSException {
    int[] destinations = m_scheduled_delete.getAllKeys();
    for (int i = 0; i < destinations.length; i++) {
      deleteDestinationFromDB(destinations[i]);
      // An id leaves the schedule only after its delete succeeds. A failure keeps it and the ids
      // after it for the next run.
      m_scheduled_delete.remove(destinations[i]);
    }
  }

  private void deleteDestinationFromDB(int destinationID) throws JMSException {
    m_persistency_service.deleteDestination(destinationID);
  }

  private void deleteDurableSubscriptions(TopicMBean topic) throws JMSException {
    DurableSubscriptionMBean[] durables = topic.getDurableSubscriptions();
    for (int i = 0; i < durables.length; i++) {
      m_persistency_service.deleteDurableTopicSubscriber(durables[i].getSubscriptionID());
    }
  }

  public void handleNotification(Notification notification, Object handback) {
  }

}
