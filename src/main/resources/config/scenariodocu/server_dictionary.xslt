<?xml version="1.0" encoding="UTF-8"?>
<!-- The deployed scenarios (overall_dictonary.xml), each linking to its documentation. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:docu="urn:emds:docu">
  <xsl:template match="/docu:overall.index">
    <html>
      <body>
        <h3>Scenarios</h3>
        <ul>
          <xsl:for-each select="docu:scenario.entries/docu:scenario.entry">
            <li>
              <a href="{@identifier}/index.html" target="scenario"><xsl:value-of select="@name"/></a>
              <xsl:text> </xsl:text><xsl:value-of select="@version"/>
              <div><xsl:value-of select="@description"/></div>
            </li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
