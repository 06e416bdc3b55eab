/*
 * Collects the stored setting names, defaults and German UI texts for the health-check settings
 * section, grouped into general, per-plugin and data-processing subsections. Two enums tie stored
 * strings to typed choices. IntervalType maps a stored unit name to a unit with its millisecond
 * length and allowed range, and OutputType picks local or remote output. Each enum can be looked
 * up by internal name or by displayed text, and both lookups return an empty Optional when nothing
 * matches.
 */
package com.calnolio.healthcheck.model;

import java.util.Arrays;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * HealthCheckAdministrative Persistence Keys
 * These constants are used for storing and retrieving data to and from the property memory
 */
public final class HealthCheckKeys {

	/**
	 * Keys for administrative section DPS
	 */
	public final static class HealthCheckDPSection {
		public final static String GENERAl_SUBSECTION = "General";
		public final static String PLUGINS_SUBSECTION = "Plugins";
		public final static String DELIMITER = "#";
		public final static Data HEALTHCHECK_TITLE = UIText.DE("Datenverarbeitung").toData();
		public final static Data CLIENT_UUID_LOOKUP_HEADING = UIText.DE("UUID einem Benutzer zuordnen").toData();
		

		/**
		 * General DPS Keys
		 */
		public final static class General {
			public final static String CONFIG_PANEL_ACTIVE = "configPanelActive";			
			public final static String SERVER_TRUSTSTORE_LOCATION = "truststoreLocation";
			public final static String SERVER_TRUSTSTORE_PASSWORD = "truststorePassword";
			public final static String COMPUTER_NAME = "computerName";
			public final static String ENABLE_HEALTHCHEK_PLUGIN = "enableHealthCheckPlugin";

			
			public final static UIText PLUGIN_ENABLE_HEADING = UIText.DE("Ich stimme der Datenverarbeitung zu.");
			public static final UIText HEALTHCHECK_GDPR_DETAIL = UIText.DE("Für die Überwachung des Betriebs, zur Produktverbesserung sowie zur Fehleranalyse übermittelt die Software standardmäßig Diagnosedaten über eine gesicherte Verbindung an ExampleSoft. Personenbezogene Daten werden ausschließlich pseudonymisiert übertragen.");			
			public final static UIText HEALTHCHECK_GDPR_SUB_DETAIL = UIText.DE("Die Übermittlung der Diagnosedaten kann hier deaktiviert werden. Änderungen dieser Einstellung werden aus technischen Gründen erst bei der nächsten Anmeldung aktiviert. Weitere Informationen finden Sie in der Online-Hilfe.");
		}

		/**
		 * Plugins DPS Keys
		 */
		public final static class Plugins {

			public final static String CHECK_INTERVAL = "checkInterval";
			public static final String IS_ENABLED = "isEnabled";
			public static final String TYPE = "type";
			public static final String DISPLAY_NAME = "displayName";
			public static final String DESCRIPTION = "description";
			public static final String INTERVAL_TYPE = "intervalType";
			public static final String INTERVAL_MINIMUM = "intervalMinimum";
			public static final String INTERVAL_MAXIMUM = "intervalMaximum";

			/**
			 * Each constant carries the name stored in settings, a German label, its length in
			 * milliseconds, and the smallest and largest count allowed.
			 */
			public enum IntervalType {
				/**
				 * 1000 * 60 = 60 000 ms per minute with counts 1 to 60; for hours, 1000 * 60 * 60
				 * = 3 600 000 ms with counts 1 to 24.
				 */
				MINUTES("minutes", "Minuten", 1000 * 60, 1, 60),
				HOURS("hours", "Stunden", 1000 * 60 * 60, 1, 24);

				public final String internalName;
				public final UIText displayName;
				public final long typeIntervalAmount;
				public final long intervalMinimum;
				public final long intervalMaximum;

				IntervalType(String internalName, String displayName, long typeIntervalAmount, long intervalMinimum, long intervalMaximum) {
					this.internalName = internalName;
					this.displayName = UIText.DE(displayName);
					this.typeIntervalAmount = typeIntervalAmount;
					this.intervalMinimum = intervalMinimum;
					this.intervalMaximum = intervalMaximum;
				}
				
				/**
				 * Clamps a count into intervalMinimum..intervalMaximum and returns it still in
				 * units, not milliseconds. HOURS.deriveInterval(30) gives 24 and
				 * MINUTES.deriveInterval(0) gives 1. Multiplying by typeIntervalAmount gives
				 * milliseconds, for example 24 * 3 600 000 = 86 400 000.
				 */
				public long deriveInterval(long intervalAmount) {
					long derivedIntervalAmount = intervalAmount;

					if (derivedIntervalAmount < intervalMinimum) {
						derivedIntervalAmount = intervalMinimum;
					}
					else if (derivedIntervalAmount > intervalMaximum) {
						derivedIntervalAmount = intervalMaximum;
					}

					return derivedIntervalAmount;
				}

				/**
				 * Internal names are distinct, so findAny returns the single match, or an empty
				 * Optional for an unknown name; the match is case-sensitive.
				 */
				public static Optional<IntervalType> getByInternalName(@NotNull String internalName) {
					return Arrays.stream(IntervalType.values())
							.filter(type -> type.internalName.equals(internalName))
							.findAny();
				}

				/**
				 * Compares with ==, so only the exact UIText instance held by a constant matches,
				 * and an equal text built elsewhere yields an empty Optional.
				 */
				public static Optional<IntervalType> getByDisplayName(@NotNull UIText displayName) {
					return Arrays.stream(IntervalType.values())
							.filter(type -> type.displayName == displayName)
							.findAny();
				}
			}
		}

		/**
		 * Data processing DPS Keys
		 */
		public final static class DataProcessing {
			public final static String OUTPUT_TYPE = "OutputType";
			public final static String LOCAL_DESTINATION = "localDestination";
			public final static String REMOTE_DESTINATION = "remoteDestination";
			public final static String DEFAULT_REMOTE_DESTINATION = "https://diagnostics-testing.example";
			public final static String REMOTE_PUBLISH_TIMEOUT = "remotePublishTimeout";
			public static final long REMOTE_PUBLISH_TIMEOUT_DEFAULT = 10000;
			public static final String REMOTE_BATCH_SIZE = "remoteBatchSize";
			public static final int REMOTE_BATCH_SIZE_DEFAULT = 100;

			/**
			 * Chooses where collected data is written; internalName is the stored string that
			 * getByInternalName resolves.
			 */
			public enum OutputType {
				LOCAL("local", "Lokal"),
				REMOTE("remote", "Fernzugriff");

				public final String internalName;
				public final UIText displayName;

				OutputType(String internalName, String displayName) {
					this.internalName = internalName;
					this.displayName = UIText.DE(displayName);
				}

				/**
				 * Same rule as for IntervalType: an exact, case-sensitive match on the stored
				 * name.
				 */
				public static Optional<OutputType> getByInternalName(@NotNull String internalName) {
					return Arrays.stream(OutputType.values())
							.filter(type -> type.internalName.equals(internalName))
							.findAny();
				}

				/**
				 * Matches by identity, so only the label object held by a constant is found.
				 */
				public static Optional<OutputType> getByDisplayName(@NotNull UIText displayName) {
					return Arrays.stream(OutputType.values())
							.filter(type -> type.displayName == displayName)
							.findAny();
				}
			}
		}

	}
}
