package org.mirerex.test.app;

import org.junit.runner.RunWith;
import org.mirerex.test.MireRexStaticVerification;

// The framework schema: liquibase/model and liquibase/changelog give the same tables
@RunWith(MireRexStaticVerification.class)
public class StaticVerificationTest {
}
