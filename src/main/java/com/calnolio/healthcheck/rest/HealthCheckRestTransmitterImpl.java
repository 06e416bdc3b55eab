package com.calnolio.healthcheck.rest;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.calnolio.healthcheck.exception.HealthCheckException;
import com.calnolio.healthcheck.output.ObjectCompressor;

import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ln.base_data.text.Text;
import ln.base_log.Logger;

import lombok.SneakyThrows;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HealthCheckRestTransmitter designed to transmit the output of HealthCheck data Objects to
 * the intended data processor.
 */
public class HealthCheckRestTransmitterImpl implements HealthCheckRestTransmitter {

  /**
   * Used as both the total and the per-route limit, so a single host can take all ten connections.
   */
  private static final int MAX_CONNECTIONS = 10;

  private final ObjectCompressor compressor;

  @NotNull
  private final CloseableHttpClient httpClient;

  private final AtomicInteger exceptionCount;

  private final String truststorePath;
  private final String truststorePassword;


  /**
   * Creates a RestTransmitter with a pooled HTTP client that does not reuse connections.
   *
   * <p>Optionally allows to specifiy a truststore path and password for use in dev mode.
   */
  public HealthCheckRestTransmitterImpl(@NotNull String truststorePath, @NotNull String truststorePassword) {
    this.truststorePath = truststorePath;
    this.truststorePassword = truststorePassword;

    compressor = new ObjectCompressor();
    exceptionCount = new AtomicInteger(0);

    // A blank truststore path, or one that fails to load, gives null here and falls back to the
    // default HTTPS socket factory.
    final SSLConnectionSocketFactory connectionSocketFactory = Optional
        // Use a truststore in development
        .ofNullable(buildSslContext())
        .map(
                sslContext -> {
                  Logger.debug(
                          HealthCheckRestTransmitter.class.getSimpleName(),
                          Text.valueOf("development mode activated"),
                          null
                  );
                  return new SSLConnectionSocketFactory(sslContext);
                })
        .orElse(SSLConnectionSocketFactory.getSocketFactory());

    final Registry<ConnectionSocketFactory> socketFactoryRegistry =
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", connectionSocketFactory)
            .build();

    final PoolingHttpClientConnectionManager connectionManager =
        new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    connectionManager.setMaxTotal(MAX_CONNECTIONS);
    connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

    // Connections are not reused, so every request opens a new one. The manager is not shared, so
    // closing the client shuts the connection manager down as well.
    httpClient = HttpClientBuilder
        .create()
        .setConnectionManager(connectionManager)
        .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
        .setConnectionManagerShared(false)
        .build();
  }

  /**
   * Stops the connection
   */
  @Override
  public void stopConnection() {
    try {
      httpClient.close();
    } catch (Exception e) {
      Logger.warning(Text.valueOf("An error occured while stopping Apache HttpClient"), e);
    }
  }

  /**
   * Sends a request to the health-check data processor. The data is compressed and uploaded via PUT.
   *
   * @param timeout           timeout in milliseconds for connecting, requesting a connection and reading
   * @param healthCheckDPUrl  base URL of the data processor
   * @param auth              value of the Authorization header
   * @param messageType       type of the message, part of the upload path
   * @param data              data to send
   */
  @Override
  @SneakyThrows
  public void sendRequest(long timeout, String healthCheckDPUrl, String auth, String messageType, ArrayNode data) {
    // A null compression result is logged and dropped without counting toward the exception limit.
    final byte[] compressedPayload = compressor.compressObject(data);
    if (compressedPayload == null) {
      Logger.warning(Text.valueOf(String.format("Unable to send %s HealthCheck message - message could not be compressed", messageType)));
      return;
    }

    Logger.debug(this.getClass().toString(), Text.valueOf(
            String.format("Size of %s request: %d bytes", messageType, compressedPayload.length)
    ), null);

    // The same timeout applies to connection request, connect and socket read, each narrowed to an
    // int.
    final RequestConfig requestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout((int) timeout)
            .setConnectTimeout((int) timeout)
            .setSocketTimeout((int) timeout)
            .build();

    // The base URL, a slash, the message type and "/upload" are concatenated as is, so a base
    // ending in a slash yields a double slash.
    final URI dpUploadUrl = URI.create(healthCheckDPUrl + "/" + messageType + "/upload");
    final HttpPut request = new HttpPut(dpUploadUrl);
    request.setConfig(requestConfig);
    request.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
    request.setHeader("Authorization", auth);
    request.setEntity(new ByteArrayEntity(compressedPayload, ContentType.APPLICATION_JSON));

    // Non-200 responses are only warned about in checkResponse and do not count as failures.
    try (final CloseableHttpResponse response = httpClient.execute(request)) {
      checkResponse(messageType, response);
    } catch (Exception e) {
      String failureMsg = String.format("Error sending %s message, Total file Size %s :", messageType, compressedPayload.length);
      Logger.debug(this.getClass().getName(), Text.safeValueOf(failureMsg), e);
      // The counter is shared by all message types and threads and is cleared only by
      // resetExceptionCount. The fifth failure since the last reset, and every later one, is
      // rethrown to the caller instead of being logged at debug level.
      if (exceptionCount.incrementAndGet() >= 5) {
        throw new HealthCheckException(e);
      }
    }
  }

  /**
   * Resets the exception count
   */
  @Override
  public void resetExceptionCount() {
    exceptionCount.set(0);
  }

  /**
   * Takes an Apache Response and checks the status, logging a warning for unexpected responses.
   *
   * @param messageType The type of message
   * @param response    The Apache response
   */
  private void checkResponse(String messageType, @Nullable CloseableHttpResponse response) {
    // A null response or status line is silently ignored. Any status other than 200, including
    // other 2xx codes, is warned about.
    Optional.ofNullable(response).ifPresent(r -> {
      if (r.getStatusLine() != null) {
        int status = r.getStatusLine().getStatusCode();
        switch (status) {
          case 200:
            break;
          default:
            Logger.warning(
                    Text.safeValueOf(
                            String.format("Sending %s HealthCheck message returned unexpected %s response", messageType, r))
            );
        }
      }
    });
  }

  @Nullable
  private SSLContext buildSslContext() {
    // Whitespace-only paths count as blank. The path must not be null.
    if (truststorePath.isBlank()) {
      return null;
    }
    Logger.debug(this.getClass().getName(), Text.safeValueOf("Attempting to build truststore"), null);
    try (FileInputStream truststoreFileInputStream = new FileInputStream(truststorePath)) {
      // The truststore is read as a JKS keystore using the given password.
      final KeyStore keyStore = KeyStore.getInstance("JKS");
      keyStore.load(truststoreFileInputStream, truststorePassword.toCharArray());

      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
      trustManagerFactory.init(keyStore);

      final SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

      return sslContext;
    } catch (Exception e) {
      // Load failures are logged and fall through to returning null, so the default trust settings
      // are used.
      Logger.fatal(Text.safeValueOf(String.format("Unable to load truststore %s", truststorePath)), e);
    }
    return null;
  }
}
