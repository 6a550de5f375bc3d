/*
 * Base for JUnit tests that start the application context against a throwaway home folder. Before
 * each test, createHome points the home system property at the temporary folder, writes three
 * add-on property files, then calls start, which builds the context and fetches the two add-on
 * managers from it; close shuts the context after each test. Subclasses can write more files and
 * call start again to rebuild with them.
 */
package org.talleto.addon;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.talleto.common.ArtifactoryHome;
import org.talleto.spring.ArtifactoryApplicationContext;

/**
 * Starts the context on a temporary home holding three add-ons, one of them disabled, and no license key.
 */
public abstract class ContextTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File home;
    protected ArtifactoryApplicationContext context;
    protected AddonsManager manager;
    protected AddonsWebManager webManager;

    @Before
    public void createHome() throws IOException {
        home = folder.getRoot();
        System.setProperty(ArtifactoryHome.HOME_PROPERTY, home.getPath());
        write("etc/addons/replication.properties", "disabled=true");
        write("etc/addons/ha.properties", "description=High availability");
        write("etc/addons/docker.properties", "description=Docker registry");
        start();
    }

    @After
    public void close() {
        context.close();
    }

    protected void start() {
        // A second call to start closes the running context first, so a restart never leaves two
        // open.
        if (context != null) {
            context.close();
        }
        context = new ArtifactoryApplicationContext();
        manager = context.getBean(AddonsManager.class);
        webManager = context.getBean(AddonsWebManager.class);
    }

    protected void write(String path, String text) throws IOException {
        File file = new File(home, path);
        // The temporary folder starts empty, so etc/addons must be created before the first file
        // can be written.
        Files.createParentDirs(file);
        Files.asCharSink(file, Charsets.UTF_8).write(text);
    }
}
