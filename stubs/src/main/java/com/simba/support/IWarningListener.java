// Stand-in for the host JDBC SDK's warning listener, which the host may hand to a query.
package com.simba.support;

public interface IWarningListener {
}
