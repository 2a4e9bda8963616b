/*
 * OpenVPN client config template filled by positional format arguments: 1 remote address, 2 port,
 * 3 protocol, 4 CA, 5 certificate, 6 key, 8 tls-auth block and 10 DNS server. Arguments 7 and 9
 * are appended verbatim at the end.
 */
package io.tellerio.vpn

class Constants {
    companion object {
        const val CONFIGURATION_STRING_TEMPLATE: String = "client\n" +
                "dev tun\n" +
                "tls-cipher TLS-DHE-RSA-WITH-AES-256-CBC-SHA256:TLS-DHE-RSA-WITH-AES-256-GCM-SHA384\n" +
                "cipher AES-256-CBC\n" +
                "auth SHA256\n" +
                "persist-key\n" +
                "push \"dhcp-option DNS %10\$s\"\n" +
                "persist-local-ip\n" +
                "persist-tun\n" +
                "remote-cert-tls server\n" +
                "remote %1\$s\n" +
                "port %2\$s\n" +
                "proto %3\$s\n" +
                "<ca>\n%4\$s\n</ca>\n" +
                "<cert>\n%5\$s\n</cert>\n" +
                "<key>\n%6\$s\n</key>\n" +
                "<tls-auth>\n%8\$s\n</tls-auth>\n" +
                "%7\$s" +
                "%9\$s"
    }
}
