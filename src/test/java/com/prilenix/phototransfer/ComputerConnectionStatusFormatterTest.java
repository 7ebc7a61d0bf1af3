/*
 * Checks the computer-connection failure text: the pairing code is masked wherever it appears,
 * only an exact HTTP 401 becomes a re-pair prompt, and blank input gets a fixed fallback.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComputerConnectionStatusFormatterTest {
    @Test
    public void failureTextHidesPairingSecretsAndTurnsHttp401IntoARepairPrompt() {
        assertEquals("电脑连接失败：GET /receiver/status?token=<已隐藏>&x=1 refused",
                ComputerConnectionStatusFormatter.failed("GET /receiver/status?token=8F3K2A&x=1 refused"));
        assertEquals("电脑连接失败：配对码 <已隐藏> 无效", ComputerConnectionStatusFormatter.failed("配对码 8F3K2A 无效"));
        assertEquals("电脑连接失败：配对码不正确或已过期，请重新输入配对码",
                ComputerConnectionStatusFormatter.failed("HTTP 401: {\"error\":\"invalid\"}"));
        // The 401 match must not fire on 4010, so the status number has to end there.
        assertEquals("电脑连接失败：HTTP 4010", ComputerConnectionStatusFormatter.failed("HTTP 4010"));
        assertEquals("电脑连接失败：未知错误", ComputerConnectionStatusFormatter.failed(" "));
    }
}
