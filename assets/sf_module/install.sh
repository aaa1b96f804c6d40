#!/system/bin/sh
# SF 通道模块直装：经 su 运行，把本目录的模块文件复制到 /data/adb/modules/lg_sf_channel，
# 打印一个标记交设置页（SfModuleInstaller）判读。
# LG_ROOT：目标树的根，缺省为设备根；测试时指向替身树。
SRC="$(cd "$(dirname "$0")" && pwd -P)"
DST="$LG_ROOT/data/adb/modules/lg_sf_channel"
FILES="module.prop service.sh"
for f in $FILES; do
  [ -f "$SRC/$f" ] || { echo SRC_BAD; exit 1; }
done
[ "$(cd "$DST" 2>/dev/null && pwd -P)" = "$SRC" ] && { echo SELF_COPY; exit 1; }
# ColorOS（OPlus）机型带 my_product 分区
[ -d "$LG_ROOT/my_product" ] || { echo NOT_COLOROS; exit 1; }
rm -rf "$DST" || { echo RM_FAIL; exit 1; }
mkdir -p "$DST" || { echo MKDIR_FAIL; exit 1; }
for f in $FILES; do
  cp "$SRC/$f" "$DST/$f" || { echo COPY_FAIL; exit 1; }
done
chmod 0755 "$DST/service.sh"
# module.prop 未到位时不打标记、正常退出，设置页据此报「复制完成但 module.prop 未生成」
[ -f "$DST/module.prop" ] && echo INSTALLED
exit 0
