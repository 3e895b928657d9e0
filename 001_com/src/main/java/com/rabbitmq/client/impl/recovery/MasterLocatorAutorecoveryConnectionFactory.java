/*
 * Opens RabbitMQ connections for one binder and steers them to the master node of a mirrored
 * cluster when the binder asks for it. newConnection builds the list of candidate addresses from
 * the binder. With locateMaster set, locateMasterIfFoundOrShuffle asks each host's HTTP management
 * API for the cluster's nodes (initNodes) and for the node of the first listed queue
 * (getMasterNodeName). Otherwise, or when no master is found, the addresses are shuffled. The map
 * from node name to address lives in the static nodes map keyed by binder id, so every instance
 * for the same binder in the JVM shares and rebuilds it. Without a binder, the superclass opens
 * the connection.
 */
package com.rabbitmq.client.impl.recovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellebex.jrescloud.mq.amqp.AmqpUtil;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.AddressResolver;
import com.rabbitmq.client.ListAddressResolver;
import com.rabbitmq.client.MetricsCollector;
import com.rabbitmq.client.NoOpMetricsCollector;
import com.rabbitmq.client.impl.ConnectionParams;
import com.rabbitmq.client.impl.FrameHandler;
import com.rabbitmq.client.impl.FrameHandlerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可定位镜像集群Master节点的RabbitMQ连接工厂
 **/
@SuppressWarnings("all")
public class MasterLocatorAutorecoveryConnectionFactory extends RecoveryAwareAMQConnectionFactory{

  private static final Logger logger = LoggerFactory.getLogger(MasterLocatorAutorecoveryConnectionFactory.class);

  /**
   * Kept here so newConnection can build connections itself with the same params, frame handler
   * factory and metrics collector given to the superclass.
   */
  private final ConnectionParams params;

  private final FrameHandlerFactory factory;

  private final MetricsCollector metricsCollector;

  /**
   * Null when built through the shorter constructors; newConnection then hands everything to the
   * superclass.
   */
  private AmqpBinder binder;

  /**
   * Maps binder id to a map from RabbitMQ node name to AMQP address. It is static, so all
   * instances share it, and a binder's entry is dropped when a located master name is not in it.
   */
  private static Map<String,Map<String,Address>> nodes = new ConcurrentHashMap<>();

  public MasterLocatorAutorecoveryConnectionFactory(ConnectionParams params, FrameHandlerFactory factory, List<Address> addrs) {
    this(params, factory, new ListAddressResolver(addrs), new NoOpMetricsCollector());
  }

  public MasterLocatorAutorecoveryConnectionFactory(ConnectionParams params, FrameHandlerFactory factory, AddressResolver addressResolver) {
    this(params, factory, addressResolver, new NoOpMetricsCollector());
  }

  public MasterLocatorAutorecoveryConnectionFactory(ConnectionParams params, FrameHandlerFactory factory, AddressResolver addressResolver,
                                    MetricsCollector metricsCollector) {
    this(params,factory,addressResolver,metricsCollector,null);
  }

  public MasterLocatorAutorecoveryConnectionFactory(ConnectionParams params, FrameHandlerFactory factory, AddressResolver addressResolver,
                                                    MetricsCollector metricsCollector,AmqpBinder binder) {
    super(params, factory, addressResolver, metricsCollector);
    this.binder = binder;
    this.params = params;
    this.factory = factory;
    this.metricsCollector = metricsCollector;
  }

  @Override
  public RecoveryAwareAMQConnection newConnection() throws IOException, TimeoutException {
    if (binder == null) {
      return super.newConnection();
    }
    Exception lastException = null;
    // With locateMaster, a lone configured address comes back as is, and a located master comes
    // back as a one-element list. Otherwise every parsed address is returned in random order.
    List<Address> shuffled = binder.isLocateMaster()?locateMasterIfFoundOrShuffle(AmqpUtil.parseAddress(binder)):shuffle(AmqpUtil.parseAddress(binder));
    // A null or empty list skips the loop and ends in the generic "failed to connect" IOException.
    if (shuffled == null || shuffled.isEmpty()) {
    } else {
      // Tries the addresses in order and returns the first connection that starts. An IO or
      // timeout failure moves on to the next address, keeping only the most recent failure.
      for (Address addr : shuffled) {
        try {
          FrameHandler frameHandler = factory.create(addr, connectionName());
          RecoveryAwareAMQConnection conn = createConnection(params, frameHandler, metricsCollector);
          conn.start();
          this.metricsCollector.newConnection(conn);
          return conn;
        } catch (IOException e) {
          lastException = e;
        } catch (TimeoutException te) {
          lastException = te;
        }
      }
    }
    // Rethrows the last address's failure with its own type rather than the generic message.
    if (lastException != null) {
      if (lastException instanceof IOException) {
        throw (IOException) lastException;
      } else if (lastException instanceof TimeoutException) {
        throw (TimeoutException) lastException;
      }
    }
    throw new IOException("failed to connect");
  }

  /**
   * 定位Master节点，如果节点号大于1则定位，否则不定位
   */
  private List<Address> locateMasterIfFoundOrShuffle(List<Address> address) {
    // A single address needs no lookup and is returned unshuffled.
    if (address.size() == 1) {
      return address;
    }
    boolean init = false;
    //首先获取用户名密码
    String uname = binder != null ? binder.getUserName() : params.getCredentialsProvider().getUsername();
    String pwd = binder != null ? binder.getPassword() : params.getCredentialsProvider().getPassword();
    // 检查次数，用完后重新shuffle
    int checkCount = address.size() * 3;
    while (checkCount-- >= 0) {
      for (Address addr : address) {
        try {
          // The binder's node map is built when missing or empty; if that fails at this address,
          // the next address is tried.
          if (!nodes.containsKey(binder.getBinderId()) || nodes.get(binder.getBinderId()).isEmpty()) {
            init = initNodes(addr, uname, pwd);
            if (!init)
              continue;
          }
          String masterNodeName = getMasterNodeName(addr, uname, pwd);
          // With no queues there is no master to read, so the first configured address is used
          // alone.
          if (StringUtils.isEmpty(masterNodeName)) {
            Address m = address.get(0);
            logger.info("It is detected that there is no queue currently, and the Master node cannot be judged. Therefore, the first address[{}] is used to connect.",m.toString());
            List<Address> list = new ArrayList<>(1);
            list.add(m);
            return list;
          }
          Address m = nodes.get(binder.getBinderId()).get(masterNodeName);
          // A master name the cached map does not know, for example after the cluster changed;
          // dropping the map makes the next attempt rebuild it from /api/nodes.
          if (m == null) {
            nodes.remove(binder.getBinderId());
            continue;
          }
          logger.info("Successfully locate the master node [{}] .",masterNodeName);
          List<Address> list = new ArrayList<>(1);
          list.add(m);
          return list;
        }catch (BaseMqException e) {
          logger.warn("定位master节点异常",e);
          //睡眠5秒
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e1) {
            logger.warn("睡眠被中断【{}】", e1.getMessage());
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
          }
          return shuffle(address);
        }catch (Exception e){
          logger.warn("异常继续执行循环【{}】", e.getMessage());
        }
      }
    }
    logger.info("Unable to locate the master node, system will try to use the default connection mode.");
    return shuffle(address);
  }

  private String getMasterNodeName(Address addr, String uname, String pwd) throws BaseMqException, ClientProtocolException, IOException {
    // The management API is reached on the AMQP port plus 10000, so 5672 becomes 15672.
    // page_size=1 fetches just the first queue, and its node is taken as the master.
    String url = "http://" + addr.getHost() + ":" + (addr.getPort()+10000) + "/api/queues?page=1&page_size=1";
    byte[] result = getHttpResponse(url, uname, pwd);
    JsonNode  all = new ObjectMapper().readTree(result);
    if (all.get("items").size() == 0) {
      return null;
    }
    JsonNode item = all.get("items").get(0);
    String masterNodeName = item.get("node").asText();
    // A queue without slave_nodes is reported as a BaseMqException, which makes the caller give up
    // locating.
    JsonNode slaves = item.get("slave_nodes");
    if(slaves != null){
      return masterNodeName;
    }else{
      throw new BaseMqException(MqErrorCode.DEFAULT,"It is detected that RabbitMQ is currently in non-mirrored queue mode, system will try to use the default connection mode.");
    }
  }


  private boolean initNodes(Address addr, String uname, String pwd) {
    // Reads /api/nodes and stops at the first node whose cluster_links is non-empty. It maps that
    // node's name to its sock_addr and each linked peer's name to its peer_addr, all with addr's
    // AMQP port. It returns false when no node has links or on any error.
    String url = "http://" + addr.getHost() + ":" + (addr.getPort()+10000) + "/api/nodes";
    byte[] result = null;
    try{
      result = getHttpResponse(url, uname, pwd);
      // The binder's map is created before parsing, so a later failure leaves it empty, and the
      // caller treats an empty map as not yet built.
      Map<String, Address> addrM = nodes.get(binder.getBinderId());
      if (addrM == null) {
        addrM = new ConcurrentHashMap<>(4);
        nodes.put(binder.getBinderId(), addrM);
      }
      JsonNode jn = new ObjectMapper().readTree(result);
      JsonNode one = null;
      JsonNode cluster = null;
      String myName = null;
      Iterator<JsonNode> nodeIterator = jn.elements();
      while (nodeIterator.hasNext()) {
        one = nodeIterator.next();
        cluster = one.get("cluster_links");
        myName = one.get("name").asText();
        if (cluster != null) {
          Iterator<JsonNode> linkIterator = cluster.elements();
          if (!linkIterator.hasNext()){
            continue;
          }
          while (linkIterator.hasNext()) {
            JsonNode stat = linkIterator.next();
            // The node's own sock_addr is stored once, from its first link; later links only add
            // peers.
            if (!addrM.containsKey(myName)) {
              addrM.put(myName, Address.parseAddress(stat.get("sock_addr").asText() + ":" + addr.getPort()));
            }
            addrM.put(stat.get("name").asText(), Address.parseAddress(stat.get("peer_addr").asText() + ":" + addr.getPort()));
          }
          return true;
        }
      }
    }catch (Exception e) {
      logger.warn("Post uri [{}] occurs an error which detail is [{}], username is [{}]", url, e.getMessage(),uname);
    }
    return false;
  }

  private byte[] getHttpResponse(String url, String uname, String pwd) throws ClientProtocolException, IOException {
    HttpGet post = new HttpGet(url);
    String up = uname + ":" + pwd;
    String credentials = Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8));
    post.setHeader("Authorization", "Basic " + credentials);
    // Each request uses a fresh HTTP client, closed together with the response.
    try(CloseableHttpClient httpclient = HttpClients.createDefault();CloseableHttpResponse response = httpclient.execute(post)){
      // Any status other than 200 throws; the callers catch it as a failed lookup.
      if (200 != response.getStatusLine().getStatusCode()) {
        throw new RuntimeException("response error,errorCode=" + response.getStatusLine().getStatusCode());
      }
      HttpEntity entity = response.getEntity();
      byte[] ret = EntityUtils.toByteArray(entity);
      EntityUtils.consume(entity);
      return ret;
    }
  }

  private static List<Address> shuffle(List<Address> addrs) {
    List<Address> list = new ArrayList<>(addrs);
    Collections.shuffle(list);
    return list;
  }

  /**
   * Returns the value stored under connection_name in the client properties, as
   * MasterLocatorConnectionFactory sets it for a client-provided name. It is null when absent.
   */
  private String connectionName() {
    Map<String,Object> clientProperties = this.params.getClientProperties();
    if (clientProperties == null) {
      return null;
    }
    Object connectionName = clientProperties.get("connection_name");
    return connectionName == null ? null : connectionName.toString();
  }

}
