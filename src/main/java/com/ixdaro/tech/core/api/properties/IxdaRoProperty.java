package com.ixdaro.tech.core.api.properties;

/* cSpell:disable */
/**
 * This class gathers list of property keys supported by the server.<br>
 *
 * See {@link IIxdaRoProperty} for documentation.
 *
 * @see IIxdaRoProperty
 * @see IIxdaRoPropertyRegistry
 */
public enum IxdaRoProperty implements IIxdaRoProperty {

  /**
   * See {@link IIxdaRoProperty}.
   */
  IMPORT_TIMEOUT_PROPERTY("ixdaro.contentServer.remote.import.timeout"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_IMPACT_SIZE_PROPERTY("ixdaro.handler.stored.maxSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MMAP_THRESHOLD_PROPERTY("ixdaro.mmap.threshold"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DISABLE_CHUNKSET_COMPRESSION_PROPERTY("ixdaro.compression.chunkset.disable"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  GARBAGE_COLLECT_STREAM_CONFIG_DELAY_PROPERTY("ixdaro.stream.configuration.gc.delay"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_CALL_STACK_DEPTH_PROPERTY("ixdaro.mdx.formula.callStackDepthLimit"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  EPOCH_DIMENSION_LEGACY_NAME_PROPERTY("ixdaro.mdx.epoch.dimension.legacyName"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  LOG_SUPPRESSED_PROPERTY("ixdaro.completer.log.suppressed"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  HEALTH_TAGS_PROPERTY("ixdaro.health.log"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ROLE_ROOT_PROPERTY("ixdaro.contentservice.root"),

  /* Native store */
  /**
   * See {@link IIxdaRoProperty}.
   */
  NATIVE_MEMORY_CACHE_RATIO_PROPERTY("ixdaro.nativeMemoryCacheRatio"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  NATIVE_MMAPING_PROPERTY("ixdaro.slab.memory.allocation.strategy"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DEFAULT_CHUNK_SIZE_PROPERTY("ixdaro.defaultChunkSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MINIMAL_CHUNK_SIZE_PROPERTY("ixdaro.minimalChunkSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY("ixdaro.chunkGarbageCollectionFactor"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CHUNK_FREQUENCY_COMPRESSION_RATIO_PROPERTY("ixdaro.chunk.compression.frequentValueRatio"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY("ixdaro.chunk.compression.enabledFrequentValue"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CHUNK_ALLOCATOR_KEY_PROPERTY("ixdaro.chunkAllocatorKey"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DEFAULT_BLOCK_SIZE_PROPERTY("ixdaro.vectors.defaultBlockSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  GARBAGE_COLLECTION_FACTOR_PROPERTY("ixdaro.vectors.garbageCollectionFactor"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY("ixdaro.vectors.allocator.pool.size"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY("ixdaro.vectors.swap.directory.numberFiles"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  // TODO rename to VECTOR_HANDLER_DELIMITER_PROPERTY ?
  VECTOR_PARSER_DELIMITER_PROPERTY("ixdaro.vectorDelimiter"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  PRIMITIVE_FULL_FORK_PROPERTY("ixdaro.queries.continuous.primitive.fullFork"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY("ixdaro.postprocessor.partitionOnRangeLevelsByDefault"),

  /* Distribution configuration */
  /**
   * See {@link IIxdaRoProperty}.
   */
  GOSSIP_PORT_PROPERTY("ixdaro.distribution.gossip.router.port"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  GOSSIP_ENABLE_PROPERTY("ixdaro.distribution.gossip.router.enable"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MESSENGER_LOGICAL_ADDRESS_PROPERTY("ixdaro.logicalAddress"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MESSENGER_PROTOCOL_PATH_PROPERTY("ixdaro.protocolPath"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  NETTY_CURRENT_MACHINE_ADDRESS_PROPERTY("ixdaro.distribution.netty.externalAddress"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  NETTY_PORT_RANGE_PROPERTY("ixdaro.distribution.netty.portRange"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  NETTY_MAX_SIZE_PROPERTY("ixdaro.distribution.nettyMessageMaxSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  NETTY_BIND_ADDRESS_PROPERTY("ixdaro.distribution.netty.bindAddress"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  NETTY_KEEP_ALIVE("ixdaro.distribution.netty.keepAlive"),

  /* Distributed query configuration */
  /**
   * See {@link IIxdaRoProperty}.
   */
  MDX_ATTEMPT_LIMIT_PROPERTY("ixdaro.streaming.MDX.attemptLimit"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MDX_CONCURRENT_QUERY_LIMIT_PROPERTY("ixdaro.mdx.queryBouncer.limit"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MDX_CONCURRENT_QUERY_WAIT_LIMIT_PROPERTY("ixdaro.mdx.queryBouncer.waitLimit"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  AGGREGATES_ATTEMPT_LIMIT_PROPERTY("ixdaro.streaming.GET_AGGREGATES.attemptLimit"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DISCOVERY_APPROX_CARDINALITY_PROPERTY("ixdaro.xmlaDiscoveryApproxCardinality"),

  // Type ixdaro / server
  /**
   * See {@link IIxdaRoProperty}.
   */
  IXDARO_TEST_PROPERTY("ixdaro.testPhase"),

  // Type ixdaro / pool
  /**
   * See {@link IIxdaRoProperty}.
   */
  NUMA_POLICY_PROPERTY("ixdaro.pool.policy"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  POOL_SIZE_PROPERTY("ixdaro.pool.size"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  SCHEDULER_SERVICE_SIZE_PROPERTY("ixdaro.pool.scheduler.size"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  EXTERNAL_RETRIEVAL_MAX_SIZE_PROPERTY("ixdaro.external.retrieval.max.size"),

  // Type ixdaro / copper
  /**
   * See {@link IIxdaRoProperty}.
   */
  COPPER_JOIN_INDEX_PARALLELISM("ixdaro.copper.join.index.parallelism"),

  // Type config
  /**
   * See {@link IIxdaRoProperty}.
   */
  BASE_SEPARATOR_PROPERTY("ixdaro.property.separator"),

  // Type stopwatch
  /**
   * See {@link IIxdaRoProperty}.
   */
  STOPWATCH_DISABLE_PROPERTY("stopwatch.disabled"),

  // Type master / branch
  /**
   * See {@link IIxdaRoProperty}.
   */
  MASTER_BRANCH_NAME_PROPERTY("ixdaro.branch.master"),

  // Type ixdaro / query
  /**
   * See {@link IIxdaRoProperty}.
   */
  QUERY_EXECUTION_USAGE_CHECKS("ixdaro.query.execution.checks"),

  // Type atoti / server
  /**
   * See {@link IIxdaRoProperty}.
   */
  LICENSE_SYSTEM_PROPERTY("atoti.license"),

  // Type ixdaro / pool
  /**
   * See {@link IIxdaRoProperty}.
   */
  ALLOWED_NODES_PROPERTY("ixdaro.pool.nodes"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ALLOWED_PROCESSORS_PROPERTY("ixdaro.pool.procs"),

  // Type ixdaro / jit
  /**
   * See {@link IIxdaRoProperty}.
   */
  POINT_INDEX_TYPE_PROPERTY("ixdaro.jit.pointIndex.type"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  POINT_INDEX_MAXSIZE_PROPERTY("ixdaro.jit.pointIndex.size"),

  /* Type ixdaro / activepivot / expiredqueries */
  /**
   * See {@link IIxdaRoProperty}.
   */
  EXPIRED_QUERIES_POLLING_PROPERTY("ixdaro.activepivot.expiredqueries.polling"),

  /* Type ixdaro / streaming */
  /**
   * See {@link IIxdaRoProperty}.
   */
  INITIAL_PUBLICATION_MODE_PROPERTY("ixdaro.streaming.initialPublicationMode"),

  // Type log
  /**
   * See {@link IIxdaRoProperty}.
   */
  LOG_USER_PROPERTY("logUser"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  LOG_THREAD_PROPERTY("logThread"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  LOG_LOGGER_NAME_PROPERTY("logLoggerName"),

  // ================= IXDARO ==================
  /**
   * See {@link IIxdaRoProperty}.
   */
  EXPORT_SERVICE_ROOT_PATH_PROPERTY("ixdaro.exportservice.rootpath"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DATA_EXPORT_SERVICE_ROOT_PATH_PROPERTY("ixdaro.dataexportservice.rootpath"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DATA_EXPORT_ARROW_BATCH_SIZE("ixdaro.dataexport.arrow.batchSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DURING_THREAD_NUMBER_PROPERTY("ixdaro.duringThreadNumber"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_DURING_THREAD_NUMBER_PROPERTY("ixdaro.maxDuringThreadNumber"),

  /* Pool remote configuration to communicate between data nodes */
  /**
   * See {@link IIxdaRoProperty}.
   */
  REMOTE_POOL_SIZE_PROPERTY("ixdaro.distribution.remote.pool.size"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  THRESHOLD_MESSAGE_SIZE_PROPERTY("ixdaro.distribution.log.size.threshold"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_PENDING_DISCOVERIES_PROPERTY("ixdaro.distribution.maxPendingDiscoveries"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  PENDING_DISCOVERIES_TIMEOUT_PROPERTY("ixdaro.distribution.pendingDiscoveryTimeout"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  HIERARCHY_SEPARATOR_SYSTEM_PROPERTY("activepivot.location.separator.hierarchy"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  LEVEL_SEPARATOR_SYSTEM_PROPERTY("activepivot.location.separator.level"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  WILDCARD_SYSTEM_PROPERTY("activepivot.location.wildcard"),

  /* ======== DATASTORE configuration properties ========== */
  /**
   * See {@link IIxdaRoProperty}.
   */
  PATH_SEPARATOR_SYSTEM_PROPERTY("ixdaro.datastore.schema.separator"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY("ixdaro.conflation.maxQueueSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY("ixdaro.conflation.maxDelayTime"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  SEQUENTIAL_PROCESSING_CONFLATION_EVENT_ENGINE("ixdaro.conflation.sequential"),

  /* ======== ACTIVEPIVOT ========= */

  /**
   * See {@link IIxdaRoProperty}.
   */
  ALLOW_NO_DIMENSIONS_PROPERTY("ixdaro.activepivot.allowNoDimensions"),

  /* ========= ContentServer ========= */
  /**
   * See {@link IIxdaRoProperty}.
   */
  ENSURE_SERIALIZABLE_MEASURES("ixdaro.activepivot.ensureSerializableMeasures"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CONTENT_SERVICE_RESTRICTED_LISTING("ixdaro.contentServer.restrictedListing"),

  /* ======== FrontEnd Repository ========== */
  /**
   * See {@link IIxdaRoProperty}.
   */
  ISOLATED_TRANSACTIONS_PROPERTY("ixdaro.repository.cache.isolated_transactions"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  REPOSITORY_POLL_PERIOD_PROPERTY("ixdaro.repository.poll.period"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  REPOSITORY_MAX_POLL_PERIOD_PROPERTY("ixdaro.repository.poll.period.max"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  REPOSITORY_LOGGING_THRESHOLD_PROPERTY("ixdaro.repository.poll.log.threshold"),

  /* ======== FrontEnd ActiveMonitor ========== */
  /**
   * See {@link IIxdaRoProperty}.
   */
  REPOSITORY_WAIT_STABLE_DISTRIBUTION_PROPERTY("ixdaro.repository.daemon.waitStableDistribution"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ACTIVEMONITOR_POLL_PERIOD_PROPERTY("activemonitor.poll.period"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ACTIVEMONITOR_MAX_POLL_PERIOD_PROPERTY("activemonitor.poll.period.max"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ACTIVEMONITOR_LOGGING_THRESHOLD_PROPERTY("activemonitor.poll.log.threshold"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ACTIVEMONITOR_WAIT_STABLE_DISTRIBUTION_PROPERTY("activemonitor.daemon.waitStableDistribution"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  EXECUTOR_POOL_SIZE_PROPERTY("activemonitor.periodicExecutors.poolSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ACTIVEMONITOR_AGENT_URL_PROPERTY("activemonitor.activepivot.url"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  ACTIVEMONITOR_AGENT_LIVE_URL_PROPERTY("activemonitor.ui.url"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CONTINUOUS_QUERY_MONITORING_PROPERTY("ixdaro.continuousQueryMonitoring"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  LEGACY_ALLOCATION_PROPERTY("ixdaro.memory.legacyAllocation"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CATCH_UP_MAX_TIME_PROPERTY("ixdaro.selection.listener.catchUpMaxTime"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_LOOKUPS_ON_UNIQUE_INDEX("ixdaro.datastore.query.maxLookupsOnUnique"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_LOOKUPS_ON_SECONDARY_INDEX("ixdaro.datastore.query.maxLookupsOnSecondary"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES("ixdaro.datastore.query.maxRangeOperands"),

  /* Cursor properties */
  /**
   * See {@link IIxdaRoProperty}.
   */
  CURSOR_BATCH_SIZE("atoti.server.records.cursor.batchSize"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  AZURE_CLOUD_SOURCE_MAX_RETRIES("ixdaro.cloud.azure.maxRetriesOnError"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  AZURE_CLOUD_SOURCE_RETRY_DELAY("ixdaro.cloud.azure.retryDelay"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  INTERNATIONALIZATION_ENCODING("ixdaro.i18nconfig.file.encoding"),

  /** @deprecated Scheduled for removal. */
  @Deprecated(since = "6.1.1", forRemoval = true)
  PARSING_REPORT_ENABLED("ixdaro.msg.reporting.enabled"),

  /**
   * See {@link IIxdaRoProperty}
   */
  JSON_STRONG_PRIMITIVE_PARSING("ixdaro.json.strongPrimitiveParsing"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION(
      "ixdaro.directquery.enableUnsupportedDatabaseVersion"
  ),

  /**
   * See {@link IIxdaRoProperty}.
   */
  NEGATIVE_CELLSET_LIMIT_PROPERTY("ixdaro.mdx.negativecellset.limit"),

  /* FenceRenewingService*/
  /**
   * See {@link IIxdaRoProperty}.
   */
  FENCE_RENEWING_FREQUENCY_PROPERTY("ixdaro.activecollector.renew.frequency"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  MAX_SIZE_WEBCLIENT_CODEC("ixdaro.webclient.codec.maxInMemorySize"),

  // ContextValueManager
  /**
   * See {@link IIxdaRoProperty}.
   */
  CONTEXT_VALUE_MANAGER_VALUE_LIFETIME_PROPERTY("ixdaro.contextvaluemanager.session.lifetime"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CONTENT_SERVICE_NAME_GENERATOR_PREFIX("ixdaro.contentService.nameGenerator.prefix"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CONTENT_SERVICE_WEB_SOCKET_RECONNECTION_DELAY("ixdaro.contentService.webSocket.reconnectionDelay"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CONTENT_SERVICE_NAME_GENERATOR_SIZE("ixdaro.contentService.nameGenerator.size"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  THROW_ON_MISSING_DATA_NODE_RESPONSE("ixdaro.distribution.query.throwOnMissingResponse"),

  /**
   * See {@link IIxdaRoProperty}.
   */
  CONDENSED_LOCATION_PRINT("atoti.server.cube.condensedLocationPrint");

  /**
   * The key is the string the registry resolves, and it is the only state of a constant. Renaming
   * a constant leaves lookups unchanged, but editing its string changes which configured value is
   * read. Keys do not share one prefix. Most start with "ixdaro.", but others start with
   * "atoti.", "activepivot.", "activemonitor." or "stopwatch.", and some, such as "logUser", have
   * none. So a key must never be derived from the constant name or from an assumed common prefix.
   * Some keys are prefixes of others, such as "ixdaro.repository.poll.period" and
   * "ixdaro.repository.poll.period.max", so lookups must compare whole keys.
   */
  private final String key;

  /**
   * The key is stored as given. Keeping it non-empty and project-prefixed, as
   * IIxdaRoPropertyRegistry asks, is left to each constant declared above.
   */
  IxdaRoProperty(final String key) {
    this.key = key;
  }

  /**
   * The same string is returned for the lifetime of the constant, so it can serve as a stable
   * lookup key.
   */
  @Override
  public String getKey() {
    return this.key;
  }

}
