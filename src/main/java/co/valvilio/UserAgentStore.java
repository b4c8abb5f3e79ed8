package co.valvilio;

/**
 * The report store that CachedPostRequest posts to.
 */
interface UserAgentStore extends ReportSink {
}
