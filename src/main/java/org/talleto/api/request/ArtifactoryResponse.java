package org.talleto.api.request;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * The response of a request, handed in by the web caller.
 */
public interface ArtifactoryResponse {

    /**
     * The tests see 403 with a reason such as "No license installed!".
     */
    void sendError(int statusCode, String reason, Logger log) throws IOException;
}
