package de.lanritro.x4.server.dataaccess;

public interface IdObject<I> {

    I getId();
}
