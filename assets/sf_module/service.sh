#!/system/bin/sh
# 开机后准备 SF 通道的 conf：缺失时写默认行，并放开读写，
# 让 SystemUI 与各应用进程里的 SfGlassChannel 改写 on/bx/by/bw/bh。
CONF=/data/local/tmp/lg_glass.conf
[ -f "$CONF" ] || echo "on=0 bx=60 by=60 bw=500 bh=300 br=60 timeout_ms=100 overtrip=10 rf=28 ds=0 hg=0.5 ag=45 vb=1.5 ib=0" > "$CONF"
chmod 0666 "$CONF"
