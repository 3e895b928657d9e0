/*
 * Boots Host on a random port with RpcAutoConfiguration and ReadWriteAutoConfiguration excluded,
 * so the two service beans are reached only as HTTP handlers. The tests send GET, form, JSON and
 * multipart requests to paths built from the service apiUrl plus each function's value, functionId
 * or own apiUrl. They read the answers as maps and check the snake_case keys and how a
 * BaseException maps to error_no, error_info and error_code.
 */
package com.wellebex.jrescloud.rpc.springcloud;

import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudFunctionParam;
import com.wellebex.jrescloud.rpc.annotation.CloudService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * {@code @CloudService} beans answered over HTTP at their @CloudFunction paths by
 * SpringcloudAutoConfiguration (mapping, argument resolver, return value handler, exception
 * resolver, snake_case Jackson).
 */
@SpringBootTest(classes = SpringcloudMvcTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.autoconfigure.exclude=com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration,"
                + "com.wellebex.jrescloud.rpc.def.readwrite.ReadWriteAutoConfiguration"})
class SpringcloudMvcTest {

    // Bean-style properties in camelCase. The answers show them as user_name and times, while the
    // JSON request in the entity test sends userName.
    public static class Greeting {
        private String userName;
        private Integer times;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public Integer getTimes() {
            return times;
        }

        public void setTimes(Integer times) {
            this.times = times;
        }
    }

    // Paths: /demo/greet, /demo/700001 where only a functionId is given, /demo/files/upload for
    // the function's own apiUrl, and /demo/fail.
    @CloudService(apiUrl = "demo")
    public interface DemoService {
        @CloudFunction("greet")
        Greeting greet(@CloudFunctionParam("user_name") String userName, @CloudFunctionParam("times") Integer times);

        @CloudFunction(functionId = "700001")
        Greeting register(Greeting greeting);

        @CloudFunction(apiUrl = "/files/upload")
        Map<String, Object> upload(@CloudFunctionParam("file") MultipartFile file,
                @CloudFunctionParam("owner") String owner);

        @CloudFunction("fail")
        Greeting fail(@CloudFunctionParam("code") String code);
    }

    /** type-level @CloudFunction: every parameter of the class goes to the cloud resolver */
    @CloudService(apiUrl = "typed/")
    @CloudFunction
    public interface TypedService {
        /**
         * The service apiUrl ends in a slash, and the test still reaches this method at
         * /typed/echo.
         */
        @CloudFunction("echo")
        String echo(@CloudFunctionParam("text") String text);
    }

    public static class DemoServiceImpl implements DemoService {
        @Override
        public Greeting greet(String userName, Integer times) {
            Greeting g = new Greeting();
            g.setUserName("hello " + userName);
            g.setTimes(times);
            return g;
        }

        @Override
        public Greeting register(Greeting greeting) {
            return greeting;
        }

        @Override
        public Map<String, Object> upload(MultipartFile file, String owner) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("name", file.getOriginalFilename());
            result.put("size", file.getSize());
            result.put("owner", owner);
            return result;
        }

        @Override
        public Greeting fail(String code) {
            // The code becomes both error_no and error_code, and the message, set here without
            // formatting, becomes error_info.
            BaseException e = new BaseException(code);
            e.setErrorMessageNoFormat("refused " + code);
            throw e;
        }
    }

    public static class TypedServiceImpl implements TypedService {
        @Override
        public String echo(String text) {
            return "echo:" + text;
        }
    }

    // Declares no controllers, so the HTTP mappings come only from the @CloudService beans.
    @SpringBootApplication
    static class Host {
        @Bean
        DemoService demoService() {
            return new DemoServiceImpl();
        }

        @Bean
        TypedService typedService() {
            return new TypedServiceImpl();
        }
    }

    @Autowired
    TestRestTemplate rest;

    // Leaves Content-Type unset when type is null; the answer is read as a raw Map, so numbers
    // come back as Integer.
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(HttpMethod method, String path, MediaType type, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (type != null) {
            headers.setContentType(type);
        }
        ResponseEntity<Map> response = rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
        return response.getBody();
    }

    // The query string and the url-encoded form both bind by the @CloudFunctionParam names and
    // convert times to Integer.
    @Test
    void getAndFormPostBindCloudFunctionParamsAndAnswerSnakeCaseJson() {
        assertThat(call(HttpMethod.GET, "/demo/greet?user_name=ann&times=2", null, null))
                .containsEntry("user_name", "hello ann").containsEntry("times", 2);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("user_name", "bob");
        form.add("times", "3");
        assertThat(call(HttpMethod.POST, "/demo/greet", MediaType.APPLICATION_FORM_URLENCODED, form))
                .containsEntry("user_name", "hello bob").containsEntry("times", 3);
    }

    // A JSON body binds to the single Greeting parameter, and camelCase keys are accepted in the
    // request.
    @Test
    void jsonPostBindsTheSingleEntityParameterAtTheFunctionIdPath() {
        assertThat(call(HttpMethod.POST, "/demo/700001", MediaType.APPLICATION_JSON, "{\"userName\":\"cy\",\"times\":5}"))
                .containsEntry("user_name", "cy").containsEntry("times", 5);
    }

    @Test
    void multipartPostBindsTheFileAndTheFormFields() {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The resource overrides getFilename so the part is sent with a file name; size 5 is the
        // byte count of "12345".
        parts.add("file", new ByteArrayResource("12345".getBytes()) {
            @Override
            public String getFilename() {
                return "a.txt";
            }
        });
        parts.add("owner", "dee");
        assertThat(call(HttpMethod.POST, "/demo/files/upload", MediaType.MULTIPART_FORM_DATA, parts))
                .containsEntry("name", "a.txt").containsEntry("size", 5).containsEntry("owner", "dee");
    }

    @Test
    void baseExceptionBecomesErrorNoAndErrorInfo() {
        assertThat(call(HttpMethod.GET, "/demo/fail?code=1001", null, null))
                .containsEntry("error_no", "1001").containsEntry("error_info", "refused 1001")
                .containsEntry("error_code", "1001");
    }

    @Test
    void typeLevelCloudFunctionMapsTheMethodsAndWritesTheirValues() {
        // A String return value is written as the raw body text rather than resolved as a view
        // name.
        assertThat(rest.getForObject("/typed/echo?text=hi", String.class)).isEqualTo("echo:hi");
    }
}
