package co.valvilio;

/**
 * Where reports go; the label is the report URL.
 */
interface ReportSink {

    String getLabel();
}
