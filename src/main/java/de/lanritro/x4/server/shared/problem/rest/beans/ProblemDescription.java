/*
 * Holds a message and a type; equal message and type give equal objects, so the same finding
 * reported twice fills one set entry.
 */
package de.lanritro.x4.server.shared.problem.rest.beans;

import java.util.Objects;

/**
 * What a validator found in one file: a message and whether it is an error or a warning. Compared
 * by value, since problems are collected in sets.
 */
public class ProblemDescription {

  public enum Type {
    ERROR, WARNING
  }

  private final String description;

  private final Type type;

  public ProblemDescription(String description, Type type) {
    this.description = description;
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public Type getType() {
    return type;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal descriptions share a hash code.
    return Objects.hash(description, type);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    ProblemDescription other = (ProblemDescription) obj;
    // Enum constants are singletons, so == compares the types.
    return Objects.equals(description, other.description) && type == other.type;
  }
}
