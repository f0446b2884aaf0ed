/*
 * Pairs a pac4j client with an integer so that clients can be sorted by it.
 */
package de.sysaria.minf.auth.config;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.pac4j.core.client.BaseClient;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class OrderedClient<T extends BaseClient> implements Comparable<OrderedClient<?>> {
  private final int order;
  private final T client;

  /**
   * Compares only order, so two different clients with equal order compare as 0.
   */
  @Override
  public int compareTo(OrderedClient<?> o) {
    if (order < o.getOrder()) {
      return -1;
    }

    if (order == o.getOrder()) {
      return 0;
    }

    return 1;
  }
}
