/*
 * Turns any Throwable that reaches the JAX-RS runtime into a bare HTTP 500 response after logging
 * it.
 */
package de.lanritro.x4.server.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class FallbackExceptionMapper implements ExceptionMapper<Throwable> {
    private final static Logger LOGGER = LoggerFactory.getLogger(FallbackExceptionMapper.class);
    public FallbackExceptionMapper() {}

    /**
     * Because it maps Throwable, JAX-RS uses it only when no mapper for a more specific type
     * applies. The client gets neither a body nor the message.
     */
    public Response toResponse(Throwable ex) {
        LOGGER.error(ex.getMessage(), ex);
        return Response.serverError().build();
    }
}
