/*
 * Checks the availability of each AMQP binder connection, output binding and input binding
 * registered in AmqpContext. Each item is described by its own map, and every map carries an
 * "available" flag. check gathers the three lists, then calLevel keeps only the failing maps under
 * the "binders", "outputs" or "inputs" detail keys. When any item fails, the level becomes
 * "ERROR". When all items pass, the result is "OK" with empty details.
 */
package com.wellebex.jrescloud.mq.amqp.monitor.health;

import com.wellebex.jrescloud.mq.amqp.AmqpInputInvoker;
import com.wellebex.jrescloud.mq.amqp.AmqpOutputInvoker;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinder;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.amqp.pools.AmqpConnectionPools;
import com.wellebex.jrescloud.mq.monitor.MqStatusData;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmqpStatusChecker {
    private AmqpContext context;

    public static final String AVAILABLE_KEY = "available";

    public AmqpStatusChecker(AmqpContext context){
        this.context = context;
    }

    /**
     * Example: with two binders of which one cannot be reached, the result has level "ERROR" and
     * details {"binders": [that binder's map]}.
     */
    public MqStatusData check(){
        Map<String, List<Map<String, Object>>> details = new HashMap<>();
        MqStatusData status = new MqStatusData("OK", details);

        List<Map<String, Object>> binders =  checkBinders();
        List<Map<String, Object>> outputs =  checkOutputs();
        List<Map<String, Object>> inputs = checkInputs();

        calLevel("binders", binders, status);
        calLevel("outputs", outputs, status);
        calLevel("inputs", inputs, status);
        return status;
    }

    private void calLevel(String key, List<Map<String, Object>> list, MqStatusData status){
        if(list == null || list.isEmpty()){
            return;
        }

        List<Map<String, Object>> nothealth = new ArrayList<>();
        for(Map<String, Object> bi : list){
            // A missing or non-Boolean "available" value fails this test, so such an entry counts
            // as unhealthy.
            if(!Boolean.TRUE.equals(bi.get(AVAILABLE_KEY))){
                status.setLevel("ERROR");
                nothealth.add(bi);
            }
        }
        // The key is put only when something failed, so a healthy category is absent from the
        // details rather than mapped to an empty list.
        if(!nothealth.isEmpty()){
            status.getDetails().put(key, nothealth);
        }
    }

    private List<Map<String, Object>> checkBinders(){
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, AmqpBinder> binders = context.getBinders();
        Connection conn = null;
        for(Map.Entry<String, AmqpBinder> m : binders.entrySet()){
            // Clearing conn on each pass keeps the finally block from handing back the previous
            // binder's connection when getConn throws.
            conn = null;
            Map<String, Object> tmp = new HashMap<>();
            list.add(tmp);

            AmqpBinder binder = m.getValue();
            String binderId = m.getKey();
            tmp.put("binderId", binderId);
            tmp.put("address", binder.getAddress());

            try {
                // A connection is borrowed from the pool for this binder id. The binder is
                // available only if one comes back and it is open; an exception marks it
                // unavailable.
                conn = AmqpConnectionPools.getConn(binderId, 5L);
                tmp.put(AVAILABLE_KEY, conn != null && conn.isOpen());
            }catch(Exception e){
                tmp.put(AVAILABLE_KEY, false);
            } finally {
                // The connection goes back to the pool on both the success and the exception path.
                AmqpConnectionPools.returnConn(binderId, conn);
            }
        }
        return list;
    }

    private List<Map<String, Object>> checkInputs(){
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, AmqpBinding> inputs = context.getInputBindings();

        int channelTotal = 0, channelNormal = 0, channelClosed = 0;
        for(Map.Entry<String, AmqpBinding> e : inputs.entrySet()){
            // The counters are reset for each input, so each map reports only that input's
            // channels.
            channelTotal = 0;
            channelClosed = 0;
            channelNormal = 0;
            Map<String, Object> tmp = new HashMap<>();
            list.add(tmp);

            String inputId = e.getKey();
            AmqpBinding input = e.getValue();
            tmp.put("inputId", inputId);
            tmp.put("concurrency", input.getConcurrency());

            AmqpInputInvoker in = context.getInputInvoker(inputId);
            if(in == null){
                // With no invoker, availability is simply the binding's consumeOnStartup flag, and
                // the channel counts stay 0.
                tmp.put(AVAILABLE_KEY, input.isConsumeOnStartup());
            }else{
                tmp.put(AVAILABLE_KEY, in.checkHealth());
                //还要检查channel的状态
                List<Channel> channels = in.getChannels();
                // Example: three channels with one closed give total 3, normal 2 and closed 1.
                // These counts are only reported; availability comes from checkHealth alone.
                if(channels != null && !channels.isEmpty()){
                    channelTotal = channels.size();
                    for(Channel ch : channels){
                        if(!ch.isOpen()){
                            channelClosed ++;
                        }else{
                            channelNormal ++;
                        }
                    }
                }
            }

            tmp.put("channelTotal", channelTotal);
            tmp.put("channelNormal", channelNormal);
            tmp.put("channelClosed", channelClosed);
        }
        return list;
    }

    private List<Map<String, Object>> checkOutputs(){
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, AmqpBinding> outputs = context.getOutputBindings();
        for(Map.Entry<String, AmqpBinding> e : outputs.entrySet()){
            Map<String, Object> tmp = new HashMap<>();
            list.add(tmp);

            String outputId = e.getKey();
            tmp.put("outputId", outputId);
            AmqpOutputInvoker out = context.getOutputInvoker(outputId);
            // An output with no invoker is reported as unavailable.
            tmp.put(AVAILABLE_KEY, out != null && out.checkHealth());
        }
        return list;
    }

}
