/*
 * Starts a local JDK HttpServer that records each request it receives as "METHOD /path". Then it
 * boots the service on a random port against an in-memory H2 database. Each test calls the
 * /schedules endpoints with RestTemplate, unwraps the success/data JSON envelope, and polls the
 * recorded calls to see that the scheduler fired the right jobs. The app, base URL, listener and
 * call list are static and shared. The database is never reset, so jobs from earlier tests keep
 * firing, and each test gives its jobs distinct paths.
 */
package com.melnelor.schedule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/** Runs the service as its main class does, against an in-memory database, and calls it over HTTP. */
public class ScheduledControllerTest {
    static ConfigurableApplicationContext app;
    static String base;
    static HttpServer listener;
    static String target;
    /**
     * The listener's handler thread appends while the test thread reads, so the copy-on-write list
     * avoids concurrent modification errors.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    final RestTemplate rest = new RestTemplate();
    final ObjectMapper mapper = new ObjectMapper();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 asks for the system default.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            // Keeps only the path, without the query string, for example "POST /fire".
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // A length of -1 sends 200 with no body, and close ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        // Built from the port actually bound, because it was only chosen at creation.
        target = "http://127.0.0.1:" + listener.getAddress().getPort();
        startApp();
    }

    static void startApp() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the JVM's lifetime. This lets
        // stored jobs survive app.close() and a restart.
        app = SpringApplication.run(ScheduleApplication.class, "--server.port=0",
                "--spring.datasource.url=jdbc:h2:mem:schedule;DB_CLOSE_DELAY=-1");
        // Spring Boot sets local.server.port once the embedded server is listening on its random
        // port.
        base = "http://localhost:" + app.getEnvironment().getProperty("local.server.port") + "/schedules";
    }

    @AfterClass
    public static void stop() {
        app.close();
        // stop(0) shuts the listener down without waiting for open exchanges.
        listener.stop(0);
    }

    @Before
    public void clearCalls() {
        // Clears only the record; jobs added by earlier tests keep firing, so assertions look for
        // specific paths.
        calls.clear();
    }

    JsonNode data(String body) throws Exception {
        JsonNode answer = mapper.readTree(body);
        // Any answer whose success flag is false fails the test here, before data is read.
        assertThat(answer.get("success").asBoolean()).isTrue();
        return answer.get("data");
    }

    JsonNode get(String path, Object... vars) throws Exception {
        // vars fill the {name} placeholders of the URI template in order, so cron text with spaces
        // can be passed as a query value.
        return data(rest.getForObject(base + path, String.class, vars));
    }

    JsonNode post(String path, Object body, Object... vars) throws Exception {
        return data(rest.postForObject(base + path, body, String.class, vars));
    }

    JsonNode add(String name, String path, String method, String cron, boolean enabled) throws Exception {
        JobDTO job = new JobDTO();
        job.setName(name);
        job.setUrl(target + path);
        job.setMethod(method);
        job.setScheduleExpression(cron);
        job.setEnabled(enabled);
        return post("/add", job);
    }

    void awaitCall(String call) throws InterruptedException {
        // Checks up to 50 times, 100 ms apart, so a job has about 5 seconds to fire before the
        // final assertion fails.
        for (int i = 0; i < 50 && !calls.contains(call); i++) {
            Thread.sleep(100);
        }
        assertThat(calls).contains(call);
    }

    @Test
    public void validateTellsCronFromOtherText() throws Exception {
        assertThat(get("/validate?expression={e}", "0 0/5 * * * ?").asBoolean()).isTrue();
        assertThat(get("/validate?expression={e}", "abc").asBoolean()).isFalse();
    }

    @Test
    public void addedJobFiresWithItsMethodWhileEnabled() throws Exception {
        // "* * * * * ?" fires every second, so the enabled job should be called quickly.
        JsonNode job = add("fire", "/fire", "POST", "* * * * * ?", true);
        add("off", "/off", "DELETE", "* * * * * ?", false);
        assertThat(job.get("guid").asText()).isNotEmpty();
        awaitCall("POST /fire");
        // Clearing and then waiting again shows the job fires repeatedly, not just once.
        calls.clear();
        awaitCall("POST /fire");
        // The disabled job shares the every-second cron, so across both waits it would have fired
        // if enabled were ignored.
        assertThat(calls).doesNotContain("DELETE /off");
    }

    @Test
    public void getAnswersStoredJobWithItsExpression() throws Exception {
        String guid = add("got", "/got", "GET", "0 0 12 * * ?", true).get("guid").asText();
        JsonNode job = get("/get?guid={g}", guid);
        assertThat(job.get("url").asText()).isEqualTo(target + "/got");
        assertThat(job.get("scheduleExpression").asText()).isEqualTo("0 0 12 * * ?");
    }

    @Test
    public void modifyChangesStoredAndFiredJob() throws Exception {
        // Converting the add response gives a JobDTO that still holds the generated guid, which
        // modify needs.
        JobDTO job = mapper.treeToValue(add("old", "/old", "GET", "0 0 1 * * ?", true), JobDTO.class);
        job.setName("new");
        job.setUrl(target + "/new");
        job.setMethod("PUT");
        // Changing from daily at 01:00 to every second means the new url and PUT method can only
        // be seen if the running schedule was replaced.
        job.setScheduleExpression("*/1 * * * * ?");
        post("/modify?guid={g}", job, job.getGuid());
        JsonNode stored = get("/get?guid={g}", job.getGuid());
        assertThat(stored.get("name").asText()).isEqualTo("new");
        assertThat(stored.get("scheduleExpression").asText()).isEqualTo("*/1 * * * * ?");
        awaitCall("PUT /new");
    }

    @Test
    public void pageOneIsTheFirstPage() throws Exception {
        add("paged", "/paged", "GET", "0 0 2 * * ?", true);
        JsonNode page = get("/page?pageIndex=1&pageSize=100");
        // A request for pageIndex 1 is answered with page number 0.
        assertThat(page.get("number").asInt()).isEqualTo(0);
        assertThat(page.get("content").findValuesAsText("url")).contains(target + "/paged");
    }

    @Test
    public void deletedJobIsGoneAndNoLongerCalled() throws Exception {
        String guid = add("gone", "/gone", "GET", "0/1 * * * * ?", true).get("guid").asText();
        // Both jobs share the same cron, so deleting one must not stop the other.
        String kept = add("sameCron", "/sameCron", "GET", "0/1 * * * * ?", true).get("guid").asText();
        awaitCall("GET /gone");
        // Delete takes a JSON array of guids as its body.
        post("/delete", new String[]{guid});
        // A deleted guid comes back with null data, not an error.
        assertThat(get("/get?guid={g}", guid).isNull()).isTrue();
        assertThat(get("/get?guid={g}", kept).isNull()).isFalse();
        calls.clear();
        awaitCall("GET /sameCron");
        // The extra 1.5 seconds covers at least one more tick in which the deleted job would
        // otherwise fire.
        Thread.sleep(1500);
        assertThat(calls).doesNotContain("GET /gone");
    }

    @Test
    public void startCheckAndEndTaskUnderCallersGuid() throws Exception {
        get("/startTask?taskUrl={u}&cornExp={c}&taskGuid=caller-1", target + "/task", "0 0 3 * * ?");
        // The task is looked up under the caller's own guid, and the check turns false once
        // endExistTask removes it.
        assertThat(get("/checkTaskExist?taskGuid=caller-1").asBoolean()).isTrue();
        get("/endExistTask?taskGuid=caller-1");
        assertThat(get("/checkTaskExist?taskGuid=caller-1").asBoolean()).isFalse();
    }

    @Test
    public void prepareListsMethodTypes() throws Exception {
        // Checks the raw text of data for the key and each of the four method names in quotes.
        assertThat(get("/prepare").asText()).contains("methodTypes", "\"POST\"", "\"GET\"", "\"PUT\"", "\"DELETE\"");
    }

    @Test
    public void storedJobsAreLoadedAndFireAfterRestart() throws Exception {
        // "1/1 * * * * ?" fires every second from second 1, so a reloaded job shows up within the
        // polling window.
        String guid = add("kept", "/kept", "GET", "1/1 * * * * ?", true).get("guid").asText();
        // After the context closes and a new one starts, only the surviving H2 data can bring the
        // job back and schedule it again.
        app.close();
        startApp();
        calls.clear();
        assertThat(get("/get?guid={g}", guid).get("scheduleExpression").asText()).isEqualTo("1/1 * * * * ?");
        awaitCall("GET /kept");
    }

    @Test
    public void apiDocsListScheduleEndpoints() throws Exception {
        // The API description is served from the server root, not under /schedules.
        JsonNode docs = mapper.readTree(rest.getForObject(base.replace("/schedules", "/v2/api-docs"), String.class));
        assertThat(docs.get("paths").has("/schedules/add")).isTrue();
    }

    @Test
    public void badJobsAreRejectedWithTheirReason() throws Exception {
        // Registering this url first makes the later add with the same url a duplicate.
        add("taken", "/taken", "GET", "0 0 4 * * ?", true);
        // The cases in order are a blank name, the non-cron text "abc", a non-http url, a
        // lowercase method, a duplicate url, and modify with an empty guid.
        assertRejected("/add", "", "/blank", "GET", "0 0 4 * * ?", "任务名称不能为空");
        assertRejected("/add", "x", "/cron", "GET", "abc", "abc不是正确的cronTab表达式");
        assertRejected("/add", "x", null, "GET", "0 0 4 * * ?", "ftp://host不是有效的http连接");
        assertRejected("/add", "x", "/lower", "get", "0 0 4 * * ?", "url的请求方法被限定为");
        assertRejected("/add", "x", "/taken", "GET", "0 0 4 * * ?", "的url已经存在");
        assertRejected("/modify?guid=", "x", "/noguid", "GET", "0 0 4 * * ?", "修改任务必须要给任务的Guid赋值");
    }

    void assertRejected(String path, String name, String urlPath, String method, String cron, String reason) {
        JobDTO job = new JobDTO();
        job.setName(name);
        // A null path stands for a url whose scheme is ftp rather than http.
        job.setUrl(urlPath == null ? "ftp://host" : target + urlPath);
        job.setMethod(method);
        job.setScheduleExpression(cron);
        try {
            // A rejection must come back as a 5xx error; a 4xx would raise
            // HttpClientErrorException, which is not caught here, and fail the test.
            rest.postForObject(base + path, job, String.class);
            // fail throws an AssertionError, which the catch below does not swallow.
            fail("accepted " + path + " " + job.getUrl());
        } catch (HttpServerErrorException e) {
            assertThat(e.getResponseBodyAsString()).contains(reason);
        }
    }
}
