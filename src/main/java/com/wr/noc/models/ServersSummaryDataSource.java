package com.wr.noc.models;

/**
 * Named by ServersController; no member of it is used.
 */
public class ServersSummaryDataSource {
}
