/**
 * The HealthCheck is responsible for receiving relevant data from the client in form of log data, events, and system
 * related key metrics such as CPU, memory, disk, and network usage.
 */
open module healthcheck {
    exports com.calnolio.healthcheck;
    exports com.calnolio.healthcheck.exception;
    exports com.calnolio.healthcheck.model;
    exports com.calnolio.healthcheck.model.dto;
    exports com.calnolio.healthcheck.output;
    exports com.calnolio.healthcheck.plugins;
    exports com.calnolio.healthcheck.rest;
    exports com.calnolio.healthcheck.service;
    exports com.calnolio.healthcheck.transformers;
    exports com.calnolio.healthcheck.transformers.lineparsers;
	
	requires annotations;
	requires com.fasterxml.jackson.annotation;
	requires com.fasterxml.jackson.databind;
	requires com.github.oshi;
	requires jdk.management;
	requires jdk.unsupported;
	requires ln.base_data;
	requires ln.base_lang;
	requires ln.base_log;
	requires ln.base_util;
	requires org.apache.httpcomponents.httpclient;
	requires org.apache.httpcomponents.httpcore;
	requires org.lz4.java;
	requires static lombok;
	
	// The module both uses and provides UIHealthCheckReportingService, so a ServiceLoader lookup
	// from here finds the bundled implementation.
	uses com.calnolio.healthcheck.service.UIHealthCheckReportingService;
	
	provides com.calnolio.healthcheck.service.UIHealthCheckReportingService with com.calnolio.healthcheck.service.UIHealthCheckReportingServiceImpl;
}
